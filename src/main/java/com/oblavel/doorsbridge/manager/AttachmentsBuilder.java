/*
 * Waits for each queued RTF conversion in turn, merges the attachment maps of the resulting wiki
 * fragments, and stores them on the JSON object under "attachments" as name-to-value text fields.
 * Attachments are gathered only when the attachments flag is set, and the list of futures is
 * emptied once processed.
 */
package com.oblavel.doorsbridge.manager;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.oblavel.codebeamer.controller.AbstractJsonController;
import com.oblavel.doorsbridge.rtf.WikiFragment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AttachmentsBuilder implements Callable<Map<String,String>> {

    public static final Logger logger = LogManager.getLogger(AttachmentsBuilder.class);

    private ObjectNode object;
    private List<Future<WikiFragment>> builders;
    private boolean attachments;

    public AttachmentsBuilder(ObjectNode object, List<Future<WikiFragment>> builders, boolean attachments) {
        this.object = object;
        this.builders = builders;
        this.attachments = attachments;
    }

    @Override
    public Map<String,String> call() throws Exception {
        Map<String,String> result = null;
        if (builders != null && builders.size() > 0) {
            for (Future<WikiFragment> builder : builders) {
                if (builder != null) {
                    try {
                        // get() blocks until that conversion finishes; any failure, including an
                        // interrupt, is logged and skipped, so the other fragments' attachments
                        // are still collected.
                        WikiFragment wiki = builder.get();
                        if (wiki != null) {
                            if (attachments && wiki.getAttachments() != null && wiki.getAttachments().size() > 0) {
                                if (result == null) {
                                    result = new LinkedHashMap<String,String>();
                                }
                                // A name already added by an earlier fragment is overwritten by
                                // the later value, while the LinkedHashMap keeps the first
                                // insertion order.
                                result.putAll(wiki.getAttachments());
                            }
                        }
                    } catch (Throwable ex) {
                        logger.error("Converting RTF to Wiki failed", ex);
                    }
                }
            }
            // If nothing was collected, the object is left untouched and call() returns null
            // rather than an empty map.
            if (object != null && attachments && result != null && result.size() > 0) {
                ObjectNode attachmentNode = AbstractJsonController.jsonMapper.createObjectNode();
                for (Map.Entry<String, String> attachment : result.entrySet()) {
                    attachmentNode.set(attachment.getKey(), TextNode.valueOf(attachment.getValue()));
                }
                object.set("attachments", attachmentNode);
            }
            // This empties the caller's list, so the list must be mutable and a second call
            // returns null.
            builders.clear();
        }
        return result;
    }
}
