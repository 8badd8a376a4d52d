/*
 * Fields of a circular buffer: a 150-slot array plus head, tail and element count.
 */
package util.collections;

public final class RingBuffer<E> {
    public int capacity = 150;
    @SuppressWarnings("unchecked")
    public E[] elements = (E[]) new Object[capacity];
    public int head = 0;
    public int tail = 0;
    public int count = 0;
}
