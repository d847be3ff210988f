package com.rensanor.mqtt.entity;

import java.util.List;

/**
 * A pushed message as the broker delivers it (URL-encoded JSON): one title and content per
 * language in messageDetailList, and what opening it leads to.
 */
public class NotificationDO {
    private String messageId;
    private String icon;
    private String openType;
    private String url;
    private List<MessageDetail> messageDetailList;

    public String getMessageId() {
        return messageId;
    }

    public String getIcon() {
        return icon;
    }

    public String getOpenType() {
        return openType;
    }

    public String getUrl() {
        return url;
    }

    public List<MessageDetail> getMessageDetailList() {
        return messageDetailList;
    }

    /**
     * 消息详情: one language's title and content.
     */
    public static class MessageDetail {
        private String language;
        private String title;
        private String content;

        public String getLanguage() {
            return language;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }
    }
}
