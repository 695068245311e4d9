/*
 * Receives promo slot changes, link clicks that it may decline, and executed commands.
 */
package com.altero.pugpig.promoslots;

import java.net.URL;

public interface PromoSlotsManagerDelegate {

    void promoSlotsChanged();

    // true lets the manager open the link itself
    boolean promoSlotDidClickLink(PromoSlot promo, URL url);

    void promoSlotDidExecuteCommand(PromoSlot promo, URL url);
}
