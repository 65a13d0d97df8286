package elements;

/**
 * Link cell of NodeList: the previous and next nodes of the list it is in, or null at either end.
 */
public class Node {

    public Node next;
    public Node prev;

    /**
     * A new node starts detached, with both links null.
     */
    public Node() {
        next = null;
        prev = null;
    }
}
