/*
 * Collects the attachment maps produced by a list of pending RTF-to-wiki conversions and, when
 * attachments are enabled, stores them on the given JSON node under "attachments". call() waits on
 * each Future in list order, logs and skips conversions that fail, and returns the merged map, or
 * null when there is nothing to merge.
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

import org.apache.log4j.Logger;

public class AttachmentsBuilder implements Callable<Map<String, String>> {
    public static final Logger logger = Logger.getLogger(AttachmentsBuilder.class);

    private ObjectNode object;
    private List<Future<WikiFragment>> builders;

    /**
     * When false, every Future is still awaited and its failures logged, but nothing is collected
     * and the result stays null.
     */
    private boolean attachments;

    public AttachmentsBuilder(ObjectNode object, List<Future<WikiFragment>> builders, boolean attachments) {
        this.object = object;
        this.builders = builders;
        this.attachments = attachments;
    }

    @Override
    public Map<String, String> call() throws Exception {
        Map<String, String> result = null;

        if ((builders != null) && (builders.size() > 0)) {
            for (Future<WikiFragment> builder : builders) {
                if (builder != null) {
                    try {
                        // Blocks until this conversion finishes; any failure, including
                        // interruption, is logged and the loop moves on to the next Future.
                        WikiFragment wiki = builder.get();

                        if (wiki != null) {
                            if (attachments && (wiki.getAttachments() != null) && (wiki.getAttachments().size() > 0)) {
                                if (result == null) {
                                    // keep insertion order
                                    result = new LinkedHashMap<String, String>();
                                }

                                // For a key seen in several fragments, the later value wins, while
                                // the LinkedHashMap keeps the key at its first position.
                                result.putAll(wiki.getAttachments());
                            }
                        }
                    }
                    catch (Throwable ex) {
                        logger.error("Converting RTF to Wiki failed", ex);
                    }
                }
            }

            if ((object != null) && attachments && (result != null) && (result.size() > 0)) {
                ObjectNode attachmentNode = AbstractJsonController.jsonMapper.createObjectNode();

                for (Map.Entry<String, String> attachment : result.entrySet()) {
                    attachmentNode.set(attachment.getKey(), TextNode.valueOf(attachment.getValue()));
                }

                object.set("attachments", attachmentNode);
            }

            // Empties the caller's list, so a second call on the same builder finds no futures and
            // returns null.
            builders.clear();
        }

        return result;
    }
}
