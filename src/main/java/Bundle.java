/*
 * Reads serialized objects from a GameObject stream, and also holds plain x/y/z triples and a
 * fixed-point transform in the same fields. getChild creates child bundles by resource id when
 * first asked. It either loads them at once or queues them on the shared events vector. load moves
 * through the state values and fills values, using readObject for each entry. readObject reads an
 * object's fields inline or resolves a back-reference, first into the children's values in order
 * and then into this bundle's slots. loadChild wires the dependency children that these references
 * reach into.
 */
import java.util.Vector;

public final class Bundle
{
	public Bundle[] children;
	public int x;
	public int y;
	public int z;
	/**
	 * The entries a load produces, read back later through getEntry.
	 */
	public Object[] values;
	public GameObject input;
	public GameObject loader;
	/**
	 * Every object created during a load, in the order it was created. Back-references index into
	 * it, and it is dropped when loading ends.
	 */
	public Object[] slots;
	public short    selector;
	/**
	 * State values used here are 0 (unloaded), 1 (requested), 2 and 3 (set from the stream flag),
	 * 4 (reading entries) and 6 (loaded).
	 */
	public byte state;
	public int mixZ;
	public int crossXY;
	public int scaleX;
	public int readCursor;
	public int offsetZ;
	public int scaleY;
	public int scaleZ;
	public int childCount;
	public int slotCounter;

	/**
	 * The code decides the path: 0 reads a new object, 1 stands for null, and 2 or more is a
	 * back-reference. A new object's type is typeHint, or a byte read from the stream when tagged
	 * is true.
	 */
	public final Object readObject(byte typeHint, boolean tagged, boolean autoRegister)
	{
		Object obj = null;
		short code = readShort();

		if (code == 0)        // load new object
		{
			byte concreteType = typeHint;
			if (tagged)
			{
				concreteType = readByte();
			}

			Object[] vec = slots;
			// The slot index is taken before the body is read. Objects nested inside therefore get
			// later slot numbers, and the outer object is stored in its slot only once it is
			// complete.
			int index = slotCounter++;

			switch (concreteType)
			{
				case -2:
					obj = new Boolean(readBoolean());
					break;
				case -3:
					obj = new Byte(readByte());
					break;
				case -4:
					obj = new Short(readShort());
					break;
				case -6:
					obj = new Integer(readInt());
					break;
				case 5:
					{
						// The count is turned into a byte length as count*3+4, so a count of 2
						// reads 10 bytes.
						byte[] tmp = readByteArray(readShort() * 3 + 4);
						obj = tmp;
					}
					break;
				case 7:
					{
						// The count is multiplied by eight, matching BitmapFont's eight-short
						// frame records: 3 frames read 24 shorts.
						short[] tmp = readShortArray(readShort() << 3);
						obj = tmp;
					}
					break;
				case 25:
					{
						short[] tmp = readShortArray(readShort());
						obj = tmp;
					}
					break;
				case 8:
					{
						GameObject t = GameObject.readFrom(this);
						obj = t;
					}
					break;
				case 9:
					{
						GameObject t = new GameObject(19);
						obj = t;
						t.load(this);
					}
					break;
				case 10:
					{
						GameObject t = new GameObject(35);
						obj = t;
						t.load(this);
					}
					break;
				case 13:
					{
						short[] tmp = new short[2];
						obj = tmp;
						tmp[0] = readShort();
						tmp[1] = readShort();
					}
					break;
				case 14:
					{
						short[] tmp = new short[3];
						obj = tmp;
						// Each byte is masked to 0..255, so a byte of -1 becomes 255.
						tmp[0] = (short)((int)readByte() & 0xFF);
						tmp[1] = (short)((int)readByte() & 0xFF);
						tmp[2] = (short)((int)readByte() & 0xFF);
					}
					break;
				case 15:
					{
						GameObject t = new GameObject(4);
						obj = t;
						t.load(this);
					}
					break;
				case 16:
					{
						GameObject t = new GameObject(18);
						(t).patternKeys = (short[])readObject((byte)7, false, false);
						(t).lookupTable = new short[readInt()];
						(t).lookupTable[0] = readShort();
						obj = t;
					}
					break;
				case 4:
					{
						ImageSurface surface = new ImageSurface(1);
						obj = surface;
						if (surface.variant != 1)
						{
							surface.load(this);
						}
						else
						{
							surface.loadFormat1(this);
						}
					}
					break;
				case 12:
					{
						ImageSurface surface = new ImageSurface(0);
						obj = surface;
						if (surface.variant != 1)
						{
							surface.load(this);
						}
						else
						{
							surface.loadFormat1(this);
						}
					}
					break;
				case 22:
					{
						GameScene field = new GameScene(9);
						obj = field;
						(field).read(this);
					}
					break;
				case 23:
					{
						AnimNode node = new AnimNode(0);
						obj = node;
						(node).load(this);
					}
					break;
				case 24:
					{
						AnimNode node = new AnimNode(3);
						obj = node;
						(node).load(this);
					}
					break;
				case 11:
					{
						Label label = new Label(0);
						obj = label;
						(label).readState(this);
					}
					break;
				case 18:
					{
						Label label = new Label(1);
						obj = label;
						(label).readState(this);
					}
					break;
				case 2:
					{
						Label label = new Label(2);
						obj = label;
						(label).readState(this);
					}
					break;
				case 3:
					{
						Label label = new Label(3);
						obj = label;
						(label).readState(this);
					}
					break;
				case 6:
					{
						BitmapFont font = new BitmapFont();
						obj = font;
						// Frame data is read untagged as type 7. The image is read tagged, so its
						// concrete type comes from the stream.
						font.frameData = (short[])readObject((byte)7, false, false);
						font.image = (Surface)readObject((byte)-21, true, false);
					}
					break;
				case 17:
					{
						Text text = new Text();
						obj = text;
						short size = readShort();
						text.bytes = null;
						text.bytes = readByteArray(size);
					}
					break;
				case 19:
					{
						WidgetGroup group = new WidgetGroup(WidgetGroup.KIND_LIST);
						obj = group;
						(group).read(this);
					}
					break;
				case 20:
					{
						WidgetGroup group = new WidgetGroup(WidgetGroup.KIND_BUTTON);
						obj = group;
						(group).read(this);
					}
					break;
				case 1:
					{
						WidgetGroup group = new WidgetGroup(WidgetGroup.KIND_GROUP);
						obj = group;
						(group).read(this);
					}
					break;
				case 21:
					{
						WidgetGroup group = new WidgetGroup(WidgetGroup.KIND_SCROLLER);
						obj = group;
						(group).read(this);
					}
					break;
			}

			vec[index] = obj;
		}
		else if (code != 1)   // indirect reference
		{
			// Example: code 7 becomes 5. If child 0 has x=3, the index drops to 2. If child 1 has
			// x=4, the result is child 1's values[2]. Null children are skipped and consume
			// nothing.
			code -= 2;
			int numchain = childCount;
			for (int i = 0; i < numchain; i++)
			{
				Bundle chainLoader = children[i];
				if (chainLoader != null)
				{
					if (code < chainLoader.x)
					{
						return chainLoader.values[code];
					}
					code -= chainLoader.x;
				}
			}
			if (code < z)
			{
				// An index past every child and past z gives null.
				return slots[code];
			}
			else
			{
				obj = null;
			}
		}
		else
		{
			obj = null;
		}
		return obj;
	}

	public final boolean readBoolean()
	{
		return input.readByte() != 0;
	}

	public final byte readByte()
	{
		return input.readByte();
	}

	public final short readShort()
	{
		return readCompactShort();
	}

	public final int readInt()
	{
		return input.readInt();
	}

	public final byte[] readByteArray(int size)
	{
		byte[] vec = new byte[size];
		input.readBytes(vec, 0, size);
		return vec;
	}

	private short[] readShortArray(int size)
	{
		short[] tmp = new short[size];
		for (int i=0; i < size; i++)
		{
			tmp[i] = readCompactShort();
		}
		return tmp;
	}

	/**
	 * Sets the diagonal to 1<<shift and everything else to zero, which is the identity for
	 * computeBounds. With shift 12 the diagonal is 4096.
	 */
	public final void reset(int shift)
	{
		scaleX = 1 << shift;
		scaleY = 1 << shift;
		scaleZ = 1 << shift;
		x = 0;
		childCount = 0;
		crossXY = 0;
		y = 0;
		readCursor = 0;
		mixZ = 0;
		z = 0;
		slotCounter = 0;
		offsetZ = 0;
	}

	/**
	 * An index of -1 returns the next entry in sequence and advances readCursor. getChild resets
	 * readCursor to 0.
	 */
	public final Object getEntry(int index)
	{
		if (index == -1)
		{
			index = readCursor++;
		}
		return values[index];
	}

	/**
	 * The low bit of each byte is a continuation flag. The single byte 0x0A gives 5.
	 */
	private short readCompactShort()
	{
		byte b = readByte();
		int result = b >> 1;
		if ((b & 1) != 0)
		{
			b = readByte();
			// The second byte supplies bits 7 and up. Bytes 0x03 then 0x04 give 1 + 2*128 = 257. A
			// set bit 0 in the second byte pulls in a third byte for bits 14 and up.
			result = result & 127 | b << 6 & ~127;
			if ((b & 1) != 0)
			{
				result = result & 16383 | readByte() << 13 & ~16383;
			}
		}
		return (short)result;
	}

	/**
	 * A child still queued or loading is taken off the shared events vector. A loaded child loses
	 * its values. In both cases the state returns to 0, and the slot is always cleared.
	 */
	public final void release(int index)
	{
		Bundle child = children[index];
		if (child != null && (child.isLoaded() || (child.state != 6 && child.state != 0)))
		{
			if (child.state != 6 && child.state != 0)
			{
				GameObject.instance.events.removeElement(child);
				child.state = 0;
			}
			else
			{
				child.values = null;
				child.state = 0;
			}
		}
		children[index] = null;
		System.gc();
	}

	/**
	 * Moves through the states in order. From 1 it seeks to this bundle's offset in the loader's
	 * table, and the stream flag then picks 2 or 3. From 3 it skips a count-prefixed list of
	 * shorts, then reads the entry count into x and the slot count into z.
	 */
	public final void load()
	{
		loader.openReader();

		GameObject datafile = loader.reader;
		if (state == 1)
		{
			datafile.seek(loader.values[selector]);
		}
		input = datafile;
		if (state == 1)
		{
			state = (byte)(readBoolean() ? 2 : 3);
		}
		int count = 0;
		if (state == 3)
		{
			for (int i = readInt(); --i >= 0;)
			{
				readShort();
			}

			count = x = readInt();
			values = new Object[x];

			z = readInt();
			slots = new Object[z];

			slotCounter = 0;
			y = 0;
			state = 4;

		}
		if (state == 4)
		{
			// reads the entries one by one
			for (; y < count; y++)
			{
				values[y] = readObject((byte)0, true, true);
			}
			readCursor = 0;
			slots = null;
			state = 6;
		}
		input = null;
		Runtime.getRuntime().gc();
	}

	public final boolean isLoaded()
	{
		return state == 6;
	}

	/**
	 * Type 3 builds the root: 41 child slots, with y set to -1, which getChild treats as no
	 * language selected.
	 */
	public Bundle(int type)
	{
		switch (type)
		{
			case 0:
				state = 0;
				break;
			case 1:
				x = y = z = 0;
				break;
			case 2:
				scaleX = 0;
				x = 0;
				childCount = 0;
				crossXY = 0;
				scaleY = 0;
				y = 0;
				readCursor = 0;
				mixZ = 0;
				scaleZ = 0;
				z = 0;
				slotCounter = 0;
				offsetZ = 0;
				break;
			case 3:
				children = new Bundle[41];
				y = z = -1;

				input = new GameObject(new Text().concat(GameObject.textOf("simsbowling").bytes), 41);

				break;
		}
	}

	/**
	 * The dependency children are fetched through getChild in the listed order. readObject
	 * resolves back-references through them in that same order.
	 */
	private Bundle loadChild(int resId, int numchain, int[] loaderIds, boolean object)
	{
		Bundle chain = input.createLoader(resId);
		chain.childCount = numchain;
		chain.children = new Bundle[chain.childCount];
		for (int i = 0; i < numchain; i++)
		{
			Bundle child = getChild(loaderIds[i], object);
			chain.children[i] = child;
		}
		return chain;
	}

	public final void computeBounds(Bundle v2, int x, int y, int z, int shift)
	{
		// Each term is multiplied as a long and then shifted, so the products do not overflow 32
		// bits. The rows use scaleX/crossXY/readCursor, x/scaleY/mixZ and childCount/y/scaleZ,
		// with z, slotCounter and offsetZ as the translation.
		v2.x = (int)(((long)scaleX * x >> shift) + ((long)crossXY * y >> shift) + ((long)readCursor * z >> shift)) + this.z;
		v2.y = (int)(((long)this.x * x >> shift) + ((long)scaleY * y >> shift) + ((long)mixZ * z >> shift)) + slotCounter;
		v2.z = (int)(((long)childCount * x >> shift) + ((long)this.y * y >> shift) + ((long)scaleZ * z >> shift)) + offsetZ;
	}

	/**
	 * Copies only the x/y/z triple.
	 */
	public final Bundle set(Bundle other)
	{
		x = other.x;
		y = other.y;
		z = other.z;
		return this;
	}

	public final Bundle getChild(int resId, boolean object)
	{
		Bundle child = children[resId];
		if (child == null)
		{
			switch (resId)
			{
				case 0:
					child = input.createLoader(resId);
					break;
				case 1:
					child = input.createLoader(resId);
					break;
				case 2:
					child = input.createLoader(resId);
					break;
				case 3:
					child = input.createLoader(resId);
					break;
				case 4:
					child = input.createLoader(resId);
					break;
				case 5:
					child = input.createLoader(resId);
					break;
				case 6:
					child = input.createLoader(resId);
					break;
				case 7:
					child = input.createLoader(resId);
					break;
				case 8:
					child = input.createLoader(resId);
					break;
				case 9:
					child = input.createLoader(resId);
					break;
				case 10:
					child = input.createLoader(resId);
					break;
				case 11:
					child = input.createLoader(resId);
					break;
				case 12:
				case 13:
					// with a language selected, these resources are taken from the per-language block
					child = input.createLoader(-1 != y ? 41 + y * 2 + (resId - 12) : resId);
					break;
				case 14:
					child = input.createLoader(resId);
					break;
				case 15:
					child = input.createLoader(resId);
					break;
				case 16:
					child = input.createLoader(resId);
					break;
				case 17:
					child = input.createLoader(resId);
					break;
				case 18:
					child = input.createLoader(resId);
					break;
				case 19:
					child = input.createLoader(resId);
					break;
				case 20:
					child = loadChild(resId, 2, new int[]{0, 11}, object);
					break;
				case 21:
					child = loadChild(resId, 1, new int[]{20}, object);
					break;
				case 22:
					child = input.createLoader(resId);
					break;
				case 23:
					child = input.createLoader(resId);
					break;
				case 24:
					child = loadChild(resId, 2, new int[]{20, 21}, object);
					break;
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
					// Ids 25 to 39 all depend on 20, 21 and 13, in that order.
					child = loadChild(resId, 3, new int[]{20, 21, 13}, object);
					break;
				case 40:
					child = loadChild(resId, 2, new int[]{20, 12}, object);
					break;
				default:
					break;
			}
		}
		// A child that is neither loading nor loaded is marked requested. It is then queued for
		// later if object is true, or loaded immediately otherwise.
		boolean loading = child.state != 6 && child.state != 0;
		if (!loading && !child.isLoaded())
		{
			Runtime.getRuntime().gc();
			if (object)
			{
				Vector vec = GameObject.instance.events;
				child.state = 1;
				vec.addElement(child);
			}
			else
			{
				child.state = 1;
				child.load();
			}
		}
		// Resetting readCursor makes getEntry(-1) start again from the first entry.
		child.readCursor = 0;
		children[resId] = child;
		return child;
	}

	public Bundle(Bundle v)
	{
		x = v.x;
		y = v.y;
		z = v.z;
	}

	public Bundle(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
