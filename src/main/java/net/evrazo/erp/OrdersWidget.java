package net.evrazo.erp;

/** Home-screen orders widget; its list rows come from OrdersService. */
public class OrdersWidget extends WidgetBase {}
