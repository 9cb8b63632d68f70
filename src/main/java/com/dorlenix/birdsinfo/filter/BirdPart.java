/*
 * Names the three bird parts a colour can be tagged with.
 */
package com.dorlenix.birdsinfo.filter;

enum BirdPart {
    BODY,
    BILL,
    LEG
}
