package app.clinical;

import java.util.ArrayList;

/**
 * Indexes the nodes and links of a template so that they can be walked from the start node.
 */
public class ChartIndex {
    /**
     * Only one header is kept. If the template holds several PatientFilters, the last one wins.
     */
    private PatientFilter header;
    private MultiValueMap<Long, FlowNode> byId;
    private MultiValueMap<String, NodeLink> byKey;
    private FlowNode current;

    /**
     * Create a {@code ChartIndex}
     * @param template the template to index
     */
    public ChartIndex(Template template) {
        this.header = null;
        this.byId = new MultiValueMap<>();
        this.byKey = new MultiValueMap<>();
        this.current = null;
        indexRecords(template);
    }

    private void indexRecords(Template template) {
        ArrayList contents = template.getContents();
        for(int i = 0; i < contents.size(); i++) {
            ProtocolNode node = (ProtocolNode) contents.get(i);
            if(node instanceof PatientFilter) {
                header = (PatientFilter) node;
            }
            else if(node instanceof FlowNode) {
                FlowNode treeNode = (FlowNode) node;
                Long id = treeNode.getNodeUid();
                byId.put(id, treeNode);
            }
            else if(node instanceof NodeLink) {
                NodeLink nodeLink = (NodeLink) node;
                long fromId = nodeLink.getStartUid();
                long fromIndex = nodeLink.getStartIndex();
                // The link key is "startUid;startIndex", so a link from node 12 at output 3 is
                // stored as "12;3". selectByPosition must build the key the same way.
                String key = Long.valueOf(fromId).toString() + ";" + Long.valueOf(fromIndex).toString();
                byKey.put(key, nodeLink);
            }
        }
    }

    /**
     * This method has state. The first call ignores pos and returns node uid 0. Each later call
     * follows the link at pos from the current node. With no such link it returns null and leaves
     * current where it was.
     */
    public FlowNode selectByPosition(int pos) {
        if(current == null) {
            current = byId.get(new Long(0));
        }
        else {
            Long id = Long.valueOf(current.getNodeUid());
            String key = id + ";" + pos;
            NodeLink link = byKey.get(key);
            if(link == null) {
                return null;
            }
            long targetId = link.getEndUid();
            current = byId.get(targetId);
        }
        return current;
    }

    public boolean hasHeader() {
        return header != null;
    }

    /**
     * Get if the header of this template matches this Patient
     * @param patient the Patient to test against the header.
     * @return true if the header matches this Patient, else false
     */
    public boolean accepts(Patient patient) {
        // Call only when hasHeader() is true, otherwise header is null and this throws.
        return header.matches(patient);
    }
}
