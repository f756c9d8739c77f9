/*
 * Builds and reference-counts sets of animation sequences from one binary resource: acquire
 * returns a cached set matching (resId, flags) or has loadSprite parse a new one, and release
 * drops it from the static cache once every acquire has been released. loadSprite reads the
 * header, a fixed-size record per sequence, then per-frame data and three cell tables, in that
 * order. It then builds each sequence's Image from an embedded PNG. When flags names a palette
 * resource, decodeImage patches the PNG's palette before decoding.
 */
import javax.microedition.lcdui.Image;

public final class SequenceSet 
{
	public int sequenceCount;
	public AnimationSequence[] sequences;
	/**
	 * Number of acquire calls not yet matched by release; the set leaves the cache when this
	 * reaches zero.
	 */
	private int refCount;
	private int resourceId;
	private int variant;
	/**
	 * Shared by all callers; each entry is keyed by resourceId and variant.
	 */
	private static ObjectList cache = new ObjectList();


	/**
	 * Even when the resource cannot be read, a non-null set is returned, with sequenceCount 0 and
	 * sequences null.
	 */
	private static final SequenceSet loadSprite ( int resId, int flags, short dynFlags)
	{
		SequenceSet sprite = new  SequenceSet();
		int[] frameSizes = null;
		byte[] paletteData = null;
		byte[] resData = null;
		int headSize = 0;
		int frameCnt = 0;
		int soff = 0;

		resData = GameApp.readResource( resId );

		if( resData != null )
		{
			headSize = 3 * 4;
			soff += headSize;

			// The first 12 bytes are skipped and the sequence count is the little-endian int at
			// offset 12, so records start at offset 16.
			frameCnt = readInt(resData, 12);
			sprite.sequenceCount = frameCnt;
			soff += 4;

			sprite.sequences = new AnimationSequence[frameCnt];
			frameSizes = new int[frameCnt];

			// Each record is 52 bytes: a 4-byte image size, six shorts, skipped and read fields,
			// then pngOffset, numFrames, cellCount and 12 trailing skipped bytes.
			for( int i = 0; i < frameCnt; ++i )
			{
				frameSizes[i] = readInt(resData, soff);
				soff += 4;

				AnimationSequence frame = null;
				{
					frame = new AnimationSequence();
				}
				sprite.sequences[i] = frame;

				frame.boxWidth = readShort(resData, soff);
				soff += 2;
				frame.boxHeight = readShort(resData, soff);
				soff += 2;
				frame.boxAnchorX = readShort(resData, soff);
				soff += 2;
				frame.boxAnchorY = readShort(resData, soff);
				soff += 2;
				frame.sequenceId = readShort(resData, soff);
				soff += 2;
				frame.variantMask = readShort(resData, soff);
				soff += 2;
				soff += 2;
				frame.pointCount = readShort(resData, soff);
				soff += 2;
				soff += 4;

				// This is an absolute offset into resData, not relative to the record.
				frame.pngOffset = readInt(resData,soff);
				soff += 4;
				soff += 4;
				frame.numFrames = readInt(resData,soff);
				soff += 4;
				frame.cellCount = readInt(resData,soff);
				soff += 4;
				soff += 4 * 3;

				frame.frameList = new AnimationFrame[frame.numFrames];
				frame.cellPositions = new Cell[frame.cellCount];
				frame.cellSizes = new Cell[frame.cellCount];
				frame.cellAnchors = new Cell[frame.cellCount];
			}

			for( int i = 0; i < frameCnt; ++i )
                        {       
                                // Frame data for all sequences follows all the records. Each frame
                                // takes 12 bytes plus 4 per attach point; with pointCount 2 that
                                // is 20 bytes.
                                sprite.sequences[i].frameList = new AnimationFrame[sprite.sequences[i].numFrames];
                                AnimationSequence frame = sprite.sequences[i];
                                for( int j = 0; j < frame.numFrames; ++j )
                                {
                                        AnimationFrame animFrame;
                                        {
                                                animFrame = new  AnimationFrame();
                                        }
                                        
                                        animFrame.cellIndex = readInt(resData,soff);
                                        soff += 4;

					animFrame.durationMs = readInt(resData,soff);
					soff += 4;
							
					animFrame.drawOffset = new Cell();
					animFrame.drawOffset.cellX = readShort(resData,soff);
					soff += 2;
					animFrame.drawOffset.cellY = readShort(resData,soff);
					soff += 2;

					animFrame.attachPoints = new Cell[frame.pointCount];

					for( int k = 0; k < frame.pointCount; ++k )
                                        {
                                                animFrame.attachPoints[k] = new Cell();
                                                animFrame.attachPoints[k].cellX = readShort(resData,soff);
                                                soff += 2;
                                                animFrame.attachPoints[k].cellY = readShort(resData,soff);
                                                soff += 2;
                                        }

					sprite.sequences[i].frameList[j] = animFrame;
                                }
                        }

			// The three cell tables are stored one after another, each covering every sequence:
			// all positions, then all sizes, then all anchors. The read order here must match.
			for( int i = 0; i < frameCnt; ++i )
			{
				AnimationSequence frame = sprite.sequences[i];

				for( int j = 0; j < frame.cellCount; ++j )
					{
					frame.cellPositions[j] = new Cell();
					frame.cellPositions[j].cellX = readShort(resData,soff);
					soff += 2;
					frame.cellPositions[j].cellY = readShort(resData,soff);
					soff += 2;
					}
			}

			for( int i = 0; i < frameCnt; ++i )
			{
				AnimationSequence frame = sprite.sequences[i];

				for( int j = 0; j < frame.cellCount; ++j )
				{
					frame.cellSizes[j] = new Cell();
					frame.cellSizes[j].cellX = readShort(resData,soff);
					soff += 2;
					frame.cellSizes[j].cellY = readShort(resData,soff);
					soff += 2;
				}
			}
			for( int i = 0; i < frameCnt; ++i )
			{
				AnimationSequence frame = sprite.sequences[i];

				for( int j = 0; j < sprite.sequences[i].cellCount; ++j )
				{
					frame.cellAnchors[j] = new Cell();
					frame.cellAnchors[j].cellX = readShort(resData,soff);
					soff += 2;
					frame.cellAnchors[j].cellY = readShort(resData,soff);
					soff += 2;
				}
			}

			// A positive flags value is also the resource id of a replacement palette.
			if( flags > 0 )
			paletteData = GameApp.readResource( flags );

			for( int i = 0; i < frameCnt; ++i )
			{
				// sequences sharing the same image data reuse the earlier image
				int j = 0;
				// j stops at the first earlier sequence with the same pngOffset, or at i if there
				// is none.
				for(  ; j < i && sprite.sequences[j].pngOffset != sprite.sequences[i].pngOffset; ++j );

				if( j < i )
					sprite.sequences[i].image = sprite.sequences[j].image;
				else
				{
					AnimationSequence frame = sprite.sequences[i];

					// A mask of 0 always loads. Otherwise some bit must be shared with dynFlags:
					// with mask 6 and dynFlags 2 the image loads, with dynFlags 1 it stays null.
					if( frame.variantMask == 0 || (dynFlags & frame.variantMask) != 0 )
					{
						if( paletteData != null )
							frame.image = decodeImage( frameSizes[i], frame.pngOffset, resData, paletteData);
						else
						{
							try
							{
								sprite.sequences[i].image = Image.createImage( resData, frame.pngOffset, frameSizes[i]);
							}
							catch(Exception ex)
							{
								// A failed decode leaves this sequence without an image and
								// loading continues.
								ex.printStackTrace();
								sprite.sequences[i].image = null;
							}
						}
					}
				}
			}

		}
		return sprite;
	}
	/**
	 * Returns null if data or palette is null, if size is not positive, or if any step throws.
	 */
	private static final Image decodeImage ( int size, int off, byte[] data, byte[] palette )
	{
		Image sprite = null;
		byte[] imgData = null;
		int off2 = 0;

		if( data != null && palette != null && size > 0 )
		{
			try
			{
				imgData = new byte[size];
				System.arraycopy(data, off, imgData, 0, size);

				// The 8-byte PNG signature is skipped. Each chunk that follows is a 4-byte length,
				// a 4-byte type, the data and a 4-byte CRC.
				off2 += 8;
				while( off2 < imgData.length )
				{
					int size2 = 0, type1 = 0;

					// Chunk fields are big-endian, unlike readInt.
					size2   = ((imgData[off2 + 0] & 0xFF)<<24) | ((imgData[off2 + 1] & 0xFF)<<16) |
						((imgData[off2 + 2] & 0xFF)<<8) | (imgData[off2 + 3] & 0xFF);
					off2 += 4;

					type1   = ((imgData[off2 + 0] & 0xFF)<<24) | ((imgData[off2 + 1] & 0xFF)<<16) |
						((imgData[off2 + 2] & 0xFF)<<8) | (imgData[off2 + 3] & 0xFF);
					off2 += 4;

					// PLTE chunk: overwrite the palette entries and the chunk CRC
					if( type1 == 1347179589 )
					{
						// One 3-byte colour is taken from every 4 palette bytes, and the last 4
						// palette bytes are not used as colours. With a 12-byte palette, j takes 0
						// and 4, so two colours are written.
						for( int i = 0, j = 0; i < size2 && j < palette.length - 4; j+=4, i+=3 )
						{
							imgData[off2  + i]   = palette[j];
							imgData[off2  + i+1] = palette[j+1];
							imgData[off2  + i+2] = palette[j+2];
						}

						// The last four palette bytes are copied into the chunk's CRC slot.
						imgData[off2 + size2] = palette[palette.length - 4];
					imgData[off2 + size2 + 1] = palette[palette.length - 3];
					imgData[off2 + size2 + 2] = palette[palette.length - 2];
					imgData[off2 + size2 + 3] = palette[palette.length - 1];
					}
					// Moves past the data and CRC to the next chunk's length field.
					off2 += size2;
					off2 += 4;
				}

				{
					sprite = Image.createImage( imgData, 0, imgData.length );
				}
			}
			catch( Exception ex )
			{
				sprite = null;
			}
		}
		return sprite;
	}

	/**
	 * Only the matching entry is decremented. An instance not in the cache is ignored.
	 */
	public static final void release(SequenceSet instance)
	{
		for( int i = 0; i < cache.size; ++i )
		{
			if( cache.elements[i] == instance )
			{
				instance.refCount -= 1;
				if( instance.refCount == 0 )
				{
					cache.removeAt(i);
					return;
				}
			}
		}
	}

	/**
	 * The lookup does not use extra, so a cached set keeps the images chosen by the dynFlags of
	 * its first load.
	 */
	public static final SequenceSet acquire ( int resId, int flags, boolean unused, short extra )
	{
		SequenceSet sprite = null;
		int idx = 0;

		if( cache != null )
		{
			for( idx = 0; idx < cache.size; ++idx )
			{
				sprite = (SequenceSet) cache.elements[idx];
				if( resId == sprite.resourceId && flags == sprite.variant )
				{
					sprite.refCount += 1;
					return sprite;
				}
			}
		}

		sprite = loadSprite( resId, flags, extra );

		if( sprite != null )
		{
			// Empty sets from unreadable resources are cached too.
			cache.add(sprite);

			sprite.resourceId = resId;
			sprite.variant = flags;
			sprite.refCount +=1;
		}
		return sprite;
	}

	/**
	 * Little-endian: bytes 0x10 0x00 0x00 0x00 give 16.
	 */
	private static final int readInt ( byte[] data, int off )
	{
		int value = 0;

		value = data[off + 0] & 255;
		value |= (data[off + 1] & 255) << 8;
		value |= (data[off + 2] & 255) << 16;
		value |= (data[off + 3] & 255) << 24;
		return value;
	}
	/**
	 * Little-endian and signed: bytes 0x00 0x80 give -32768.
	 */
	private static final short readShort ( byte[] data, int off )
	{
		short value = 0;

		value = (short) (data[off + 0] & 255);
		value |= (short) ((data[off + 1] & 255) << 8);
		return value;
	}

}
