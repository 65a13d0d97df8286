/*
 * Keeps Node objects in a doubly linked chain through their next and prev fields, appending at the
 * tail and unlinking members in place.
 */
package elements;

public final class NodeList {

    public Node head = null;
    public Node tail = null;
    /**
     * Starts at -1 and moves by one on each add or remove, so after the first add it is 0, one
     * below the element count.
     */
    public int size = -1;

    public final void add(Node node) {
        if (head == null) {
            tail = node;
            head = tail;
        } else {
            tail.next = node;
            tail.next.prev = tail;
            tail = tail.next;
        }
        size++;
    }

    public final void clear() {
        if (head != null) {
            head.next = null;
            if (head != tail) {
                tail.prev = null;
            }
            tail = null;
            head = null;
        }
        size = -1;
    }

    /**
     * Expects a node that is currently in this list. Returns the head after unlinking, which is
     * null once the last node is gone.
     */
    public final Node remove(Node node) {
        if (node == head && node == tail) {
            tail = null;
            head = tail;
        } else if (node == head) {
            head = node.next;
            node.next.prev = null;
        } else {
            if (node == tail) {
                tail = node.prev;
                tail.next = null;
            } else {
                node.next.prev = node.prev;
                node.prev.next = node.next;
                node.next = null;
            }
            node.prev = null;
        }
        size--;
        return head;
    }
}
