/**
 * A growable list of objects backed by an array, where only the first size slots of elements hold
 * entries. add enlarges the array through grow when it is full, and removeAt shifts later entries
 * left. remove finds a match with indexOfFrom and then deletes it with removeAt. The default
 * constructor sets growthStep to 0, which makes the array double on each growth.
 */
public final class ObjectList
{
	public Object[] elements;
	public int size;
	public int growthStep;
	
	
	private ObjectList(int capacity, int growth)
	{
		if (capacity < 0) 
            return;
		
        this.elements = new Object[capacity];
        this.growthStep = growth;
	}
	
	public ObjectList()
	{
		this(10, 0);
	}
	
	private void grow(int minCapacity)
    {
        int length = this.elements.length;
        Object[] old = this.elements;
        
        int newCapacity;
        // A growthStep of 0 or less doubles the length, so 10 becomes 20. A positive step adds
        // that step instead. If the result is still below minCapacity, minCapacity is used, which
        // covers an empty array where doubling gives 0.
        if((newCapacity = (this.growthStep <= 0) ? (length * 2) : (length + this.growthStep)) < minCapacity)
            newCapacity = minCapacity;
        
        this.elements = new Object[newCapacity];
        System.arraycopy(old, 0, this.elements, 0, this.size);
    }
	
	public final int indexOf(Object object) 
	{
        return indexOfFrom(object, 0);
    }
	
	public final int indexOfFrom(Object object, int from)
	{
		
        int i;
        // A null argument is matched by ==, because equals cannot be called on null.
        if (object == null)
		{
            for (i = from; i < this.size; i++)
                if (this.elements[i] == null) 
                    return i;
        } 
		else
		{
            for (i = from; i < this.size; i++)
                if (object.equals(this.elements[i]))
                    return i;
        }
		
		return -1;
	}
	
	public final Object last() 
	{
		if (this.size == 0)
		{
            return null;
		}
		
		return this.elements[this.size - 1];
	}
	
	public final void removeAt(int index) 
	{
		
		if (index >= this.size)
		{
			throw new ArrayIndexOutOfBoundsException(index + " >= " + this.size);
		}
		
		if(index < 0)
		{
			throw new ArrayIndexOutOfBoundsException(index);
		}
		
        int shift;
        // For size 5 and index 1, shift is 3, so the entries at 2 to 4 move to 1 to 3.
        if ((shift = this.size - index - 1) > 0)
		{
            System.arraycopy(this.elements, index + 1, this.elements, index, shift);
		}
		
        --this.size;
        // The slot freed at the end is nulled so the array keeps no stray reference to the moved
        // entry.
        this.elements[this.size] = null;
	}
	
	public final void add(Object o)
	{
        int newSize;
        if((newSize = this.size + 1) > this.elements.length)
			grow(newSize);
        this.elements[this.size++] = o;
    }
	
	public final boolean remove(Object object)
	{
		
        int i;
        if ((i = indexOfFrom(object, 0)) >= 0)
		{
            removeAt(i);
            return true;
        }
		
		return false;
    }
	
	public final void clear() 
	{ 
        // Only used slots are nulled, and the array keeps its capacity.
        for (int i = 0; i < this.size; i++)
            this.elements[i] = null; 
        this.size = 0; 
    }

}
