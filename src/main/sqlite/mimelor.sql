-- Schema of the packaged database src/main/assets/mimelor.sqlite, which SDatabaseHandler copies on
-- the first run. Column order is the order the model classes read by cursor index; dates are epoch
-- milliseconds, arrays and nested objects JSON text. Rebuild with:
--   rm -f ../assets/mimelor.sqlite && sqlite3 ../assets/mimelor.sqlite < mimelor.sql
CREATE TABLE profile (entity TEXT PRIMARY KEY, value TEXT);
INSERT INTO profile (entity, value) VALUES ('user', ' ');
CREATE TABLE synchronization (entity TEXT UNIQUE, value TEXT);
CREATE TABLE campaigns (id INTEGER PRIMARY KEY, name TEXT, description TEXT, startTime INTEGER, endTime INTEGER, images TEXT,
  promoCode TEXT, merchantRedemptionCode TEXT, tAndC TEXT, barCodeImage TEXT, couponExpirationTime INTEGER, couponStartTime INTEGER,
  retailValue REAL, campaignValue REAL, merchantId INTEGER, outletIds TEXT, categoryIds TEXT, locationIds TEXT,
  transactionType TEXT, status TEXT, shareLink TEXT);
CREATE TABLE events (id INTEGER PRIMARY KEY, name TEXT, description TEXT, startTime INTEGER, endTime INTEGER, images TEXT,
  campaignStartTime INTEGER, campaignEndTime INTEGER, repeatType TEXT, repeatDay TEXT, organiserId INTEGER, organiserType TEXT,
  venueId INTEGER, venueType TEXT, type TEXT, status TEXT, shareLink TEXT);
CREATE TABLE coupons (id INTEGER PRIMARY KEY, campaignId INTEGER, time INTEGER, status TEXT, offlineInfo TEXT);
CREATE TABLE featured (id INTEGER PRIMARY KEY, campaignId INTEGER, startTime INTEGER, endTime INTEGER, outletIds TEXT, status TEXT);
CREATE TABLE outlets (id INTEGER PRIMARY KEY, name TEXT, code TEXT, operationHours TEXT, address TEXT, contact TEXT,
  locationId INTEGER, merchantId INTEGER, categoryIds TEXT, status TEXT, mapId INTEGER, tags TEXT);
CREATE TABLE locations (id INTEGER PRIMARY KEY, name TEXT, description TEXT, images TEXT, address TEXT, additionalInfo TEXT,
  coordinates TEXT, shareLink TEXT, status TEXT);
CREATE TABLE merchants (id INTEGER PRIMARY KEY, name TEXT, description TEXT, categoryIds TEXT, images TEXT, lifestyleImages TEXT,
  shareLink TEXT, tags TEXT, status TEXT);
CREATE TABLE categories (id INTEGER PRIMARY KEY, name TEXT, status TEXT);
CREATE TABLE organisers (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE venues (id INTEGER PRIMARY KEY, name TEXT, address TEXT);
CREATE TABLE cities (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE provinces (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE states (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE countries (id INTEGER PRIMARY KEY, name TEXT);
