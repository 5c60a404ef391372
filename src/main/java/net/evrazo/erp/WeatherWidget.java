package net.evrazo.erp;

/** Weather widget: now, tomorrow and the next days. */
public class WeatherWidget extends WidgetBase {}
