/*
 * Three fixed kinds of promo slot; any other kind needs a new constant.
 */
package com.altero.pugpig.promoslots;

public enum PromoSlotTypes {
    Generic,
    Marketing,
    Private
}
