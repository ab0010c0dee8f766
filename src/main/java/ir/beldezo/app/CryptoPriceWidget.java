/*
 * Empty subclass that gives one widget its own PriceWidgetProvider class.
 */
package ir.beldezo.app;

public class CryptoPriceWidget extends PriceWidgetProvider {}
