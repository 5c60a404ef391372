package net.evrazo.erp;

/** Quick actions widget: up to four server-chosen shortcuts. */
public class ActionsWidget extends WidgetBase {}
