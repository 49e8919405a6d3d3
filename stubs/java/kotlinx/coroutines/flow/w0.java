/* Stand-in for the coroutines library's mutable state flow: it keeps the value it is set to. */
package kotlinx.coroutines.flow;

public class w0 {
    public Object value;

    public void setValue(Object next) { value = next; }
}
