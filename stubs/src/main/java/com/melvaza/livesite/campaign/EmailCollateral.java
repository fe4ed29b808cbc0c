// Stand-in for the host's campaign API (not the real product): a mail's template page, subject and sender.
package com.melvaza.livesite.campaign;

public class EmailCollateral extends AbstractCollateral {
    private String templatePath;
    private String subject;
    private String sender;

    public String getTemplatePath() {
        return templatePath;
    }

    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }
}
