package group;

import java.util.List;

/**
 * One group of a grouped list: its header, its children and whether it is shown expanded.
 */
public class GroupEntity<H, C> {
    private H header;
    private List<C> children;
    private boolean expanded;

    public H getHeader() {
        return header;
    }

    public void setHeader(H header) {
        this.header = header;
    }

    public List<C> getChildren() {
        return children;
    }

    public void setChildren(List<C> children) {
        this.children = children;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
