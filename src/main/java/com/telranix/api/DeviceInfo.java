/*
 * Public view over DeviceInfoCore exposing its mobile, game console and tablet checks. Each why
 * method returns the analyzer's reason, or null exactly when the matching is method is false.
 */
package com.telranix.api;

public class DeviceInfo {

  private DeviceInfoCore deviceInfoCore;

  public DeviceInfo(DeviceInfoCore deviceInfoCore) {
    this.deviceInfoCore = deviceInfoCore;
  }

  public boolean isMobile() {
    return deviceInfoCore.isMobile();
  }

  public String whyMobile() {
    return deviceInfoCore.whyMobile();
  }

  public boolean isGameConsole() {
    return deviceInfoCore.isGameConsole();
  }

  public String whyGameConsole() {
    return deviceInfoCore.whyGameConsole();
  }

  public boolean isTablet() {
    return deviceInfoCore.isTablet();
  }

  public String whyTablet() {
    return deviceInfoCore.whyTablet();
  }

}
