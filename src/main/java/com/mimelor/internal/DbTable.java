/*
 * Fifteen constants naming database tables; declaration order fixes each ordinal.
 */
package com.mimelor.internal;

public enum DbTable
{
  FEATURED_CAMPAIGN,
  CAMPAIGN,
  EVENT,
  OUTLET,
  LOCATION,
  MERCHANT,
  CATEGORY,
  COUPON,
  LOCATION_TYPE,
  PROVINCE,
  CITY,
  ORGANISER,
  VENUE,
  STATE,
  COUNTRY;
}
