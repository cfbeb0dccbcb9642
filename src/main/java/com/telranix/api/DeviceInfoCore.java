/*
 * Lower-cases a user-agent string once and answers the mobile, risk, game console and tablet
 * questions by passing it to DeviceTypeAnalyzer. A non-null analyzer result means yes and also
 * serves as the reason.
 */
package com.telranix.api;

class DeviceInfoCore {

  final String lowerCaseUserAgent;

  DeviceInfoCore(String userAgent) {
    // Stored lower-cased so every analyzer check sees the same normalized text.
    this.lowerCaseUserAgent = Utility.emptyIfNull(userAgent).toLowerCase();
  }

  boolean isMobile() {
    return DeviceTypeAnalyzer.checkForMobile(lowerCaseUserAgent) != null;
  }

  String whyMobile() {
    return DeviceTypeAnalyzer.checkForMobile(lowerCaseUserAgent);
  }

  boolean isRisky() {
    return DeviceTypeAnalyzer.checkForRisk(lowerCaseUserAgent) != null;
  }

  String whyRisky() {
    return DeviceTypeAnalyzer.checkForRisk(lowerCaseUserAgent);
  }

  boolean isGameConsole() {
    return DeviceTypeAnalyzer.checkForGameConsole(lowerCaseUserAgent) != null;
  }

  String whyGameConsole() {
    return DeviceTypeAnalyzer.checkForGameConsole(lowerCaseUserAgent);
  }

  boolean isTablet() {
    return DeviceTypeAnalyzer.checkForTablet(lowerCaseUserAgent) != null;
  }

  String whyTablet() {
    return DeviceTypeAnalyzer.checkForTablet(lowerCaseUserAgent);
  }

}
