package net.evrazo.erp;

/** Today board widget: weather head, tiles and events, in four sizes. */
public class BoardWidget extends WidgetBase {}
