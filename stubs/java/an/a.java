/* Stand-in for the host's page-change callback type that showPageByTabs takes; NativeUi hands none. */
package an;

public interface a {
}
