/* Stand-in for com.daasuu:EasingInterpolator (not served by any registry here): the easing used. */
package com.daasuu.ei;

public enum Ease {
    CIRC_IN_OUT
}
