/*
 * Stand-in for the host router's navigation callback type; NativeUi hands none.
 */
package wf;

public interface c {
}
