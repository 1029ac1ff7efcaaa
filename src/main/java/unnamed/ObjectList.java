package unnamed;

/**
 * Growable ordered list of objects. The capacity given at construction is only a first size; the
 * list grows as elements are added.
 */
public final class ObjectList {

    private Object[] elements;
    /**
     * Read directly within the package; only add, remove and clear change it.
     */
    int size;

    public ObjectList(int capacity) {
        // A capacity of 0 or less becomes 1, since doubling 0 would never grow.
        elements = new Object[capacity > 0 ? capacity : 1];
    }

    public final void add(Object element) {
        if (size == elements.length) {
            // Doubling gives 1, 2, 4, 8 and so on.
            Object[] grown = new Object[size << 1];
            System.arraycopy(elements, 0, grown, 0, size);
            elements = grown;
        }
        elements[size++] = element;
    }

    public final Object get(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return elements[index];
    }

    /**
     * Later elements move down one place, so an index loop that removes must not advance past the
     * element that took the removed one's place.
     */
    public final void remove(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        System.arraycopy(elements, index + 1, elements, index, size - index - 1);
        // Clearing the freed last slot lets the object that was there be collected.
        elements[--size] = null;
    }

    public final void clear() {
        for (int i = 0; i < size; i++) {
            elements[i] = null;
        }
        size = 0;
    }

    public final int size() {
        return size;
    }
}
