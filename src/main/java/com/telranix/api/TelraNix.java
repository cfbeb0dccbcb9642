package com.telranix.api;

import com.telranix.config.Configuration;
import com.telranix.config.ConfigurationBuilder;
import com.telranix.config.ConfigurationCore;
import com.telranix.config.Version;
import com.telranix.priv.ValueBouncer;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TelraNix extends TelraNixCore {

  private DeviceInfo deviceInfo;
  private InputData inputData;
  private boolean dntEnabled;
  private boolean privacyCookiePresent;
  private boolean iosTrackingEnabled;

  // JSON serialization keys.
  private static final String JSON_KEY_PRIVACY_COOKIE_NAME = "pcn";
  private static final String JSON_KEY_PRIVACY_COOKIE_VALUE = "pcv";

  /**
   * Each constructor lets the core parse first, because initialize reads the core's input data and
   * device info.
   */
  public TelraNix(HttpServletRequest request, String payloadParameterName,
      Configuration configuration) throws TelraNixException {
    super(request, payloadParameterName, configuration);
    initialize(configuration);
  }

  public TelraNix(Map<String, String> httpHeaderMap, String collectorPayload, LocalTime serverTime,
      String browserIp, Configuration configuration) throws TelraNixException {
    super(httpHeaderMap, collectorPayload, serverTime, browserIp, configuration);
    initialize(configuration);
  }

  public TelraNix(Map<String, String> httpHeaderMap, Map<String, String> cookieMap, String collectorPayload,
      LocalTime serverTime, String browserIp, Configuration configuration) throws TelraNixException {
    super(httpHeaderMap, cookieMap, collectorPayload, serverTime, browserIp, configuration);
    initialize(configuration);
  }

  /**
   * Order matters: inputData must be set before checkForPrivacyCookie and checkForIosTracking,
   * which read it through getInputData.
   */
  private void initialize(Configuration configuration) {
    this.inputData = new InputData(super.getInputDataCore(), configuration);
    this.deviceInfo = new DeviceInfo(super.getDeviceInfoCore());
    this.dntEnabled = checkForDnt();
    this.privacyCookiePresent = checkForPrivacyCookie();
    this.iosTrackingEnabled = checkForIosTracking();
  }

  public InputData getInputData() {
    return this.inputData;
  }

  public DeviceInfo getDeviceInfo() {
    return this.deviceInfo;
  }

  /**
   * Returns true if privacy cookie is present and matches the criteria specified in the configuration.
   * If the configuration has no value for privacy cookie settings then this method will always return false.
   * If the configuration specifies a privacy cookie name but with a null value then this
   * method will return true if the privacy cookie is present with any value or false if the privacy cookie is not present.
   *
   * @return boolean privacy cookie presence.
   */
  public boolean isPrivacyCookiePresent() {
    return this.privacyCookiePresent;
  }

  /**
   * Returns true if the collected data reports advertising tracking as enabled.
   *
   * @return boolean whether or not to allow iOS tracking.
   */
  public boolean isIosTrackingEnabled() {
    return this.iosTrackingEnabled;
  }

  /**
   * Returns true if Do Not Track is equal to 1, false otherwise.
   * @return Do Not Track status.
   */
  public boolean isDntEnabled() {
    return this.dntEnabled;
  }

  /**
   * Stores the privacy cookie name and value so deserialize can rebuild that part of the
   * configuration.
   */
  @Override
  void populateExtraSerializationFields(Map<String, String> map) {
    if (this.getInputData().getConfiguration().getPrivacyCookieName() != null) {
      map.put(JSON_KEY_PRIVACY_COOKIE_NAME, this.getInputData().getConfiguration().getPrivacyCookieName());
    }

    if (this.getInputData().getConfiguration().getPrivacyCookieValue() != null) {
      map.put(JSON_KEY_PRIVACY_COOKIE_VALUE, this.getInputData().getConfiguration().getPrivacyCookieValue());
    }
  }

  // Rebuilds the configuration from the serialized data.
  public static TelraNix deserialize(InputStream inputStream, SerializationStrategy serializationStrategy)
      throws TelraNixException {

    ValueBouncer.throwExceptionIfNull(serializationStrategy, "serializationStrategy");
    ValueBouncer.throwExceptionIfNull(inputStream, "inputStream");

    TelraNixCore telraNixCore = TelraNixCore.deserialize(inputStream, serializationStrategy);

    // Only versions, salt, serialization strategy and the privacy cookie are rebuilt; other
    // configuration settings fall back to builder defaults.
    ConfigurationCore coreConfig = telraNixCore.getInputDataCore().getConfiguration();

    ConfigurationBuilder configBuilder = new ConfigurationBuilder(coreConfig.getVersions().toArray(new Version[0]));
    configBuilder.withSalt(coreConfig.getSalt());
    configBuilder.withSerializationStrategy(coreConfig.getSerializationStrategy());

    Map<String, String> extraFields = telraNixCore.getInputDataCore().getExtraSerializedFields();
    // A value is restored only alongside a name; if only the name was stored, the value passed on
    // is null, meaning any value matches.
    if (extraFields.containsKey(JSON_KEY_PRIVACY_COOKIE_NAME)) {
      configBuilder.withPrivacyCookie(extraFields.get(JSON_KEY_PRIVACY_COOKIE_NAME), extraFields.get(JSON_KEY_PRIVACY_COOKIE_VALUE));
    }

    return new TelraNix(telraNixCore.getInputDataCore().getHttpHeaders(),
        telraNixCore.getInputDataCore().getHttpCookies(),
        telraNixCore.getInputDataCore().getCollectorPayload(),
        telraNixCore.getInputDataCore().getServerTime(),
        telraNixCore.getInputDataCore().getBrowserIp(),
        configBuilder.build());
  }

  /**
   * Uses the supplied configuration instead of rebuilding one from serialized fields.
   */
  public static TelraNix deserialize(InputStream inputStream, SerializationStrategy serializationStrategy,
                                   Configuration configuration) throws TelraNixException {

    ValueBouncer.throwExceptionIfNull(serializationStrategy, "serializationStrategy");
    ValueBouncer.throwExceptionIfNull(inputStream, "inputStream");

    TelraNixCore telraNixCore = TelraNixCore.deserialize(inputStream, serializationStrategy, configuration);

    return new TelraNix(telraNixCore.getInputDataCore().getHttpHeaders(),
        telraNixCore.getInputDataCore().getHttpCookies(),
        telraNixCore.getInputDataCore().getCollectorPayload(),
        telraNixCore.getInputDataCore().getServerTime(),
        telraNixCore.getInputDataCore().getBrowserIp(),
        configuration);
  }  

  private boolean checkForDnt() {
    // Only the exact value "1" counts; the header lookup is case-sensitive on the lowercase key
    // "dnt".
    return ("1".equals(getInputDataCore().getHttpHeaders().get("dnt")));
  }

  private boolean checkForPrivacyCookie() {
    if (getInputData().getConfiguration().getPrivacyCookieName() == null) {
      return false;
    }

    // With no configured value, mere presence of the named cookie counts.
    if (getInputData().getConfiguration().getPrivacyCookieValue() == null) {
      return getInputData().getHttpCookies().containsKey(getInputData().getConfiguration().getPrivacyCookieName());
    }

    // Compared from the configured value side so a missing cookie (null) gives false.
    return getInputData().getConfiguration().getPrivacyCookieValue().equals(
      getInputDataCore().getHttpCookies().get(getInputData().getConfiguration().getPrivacyCookieName())
    );
  }

  private boolean checkForIosTracking() {
    // Only the exact string "true" counts; a missing field gives false.
    return "true".equals(getInputData().getRawField("AdvertisingTrackingEnabled"));
  }
}
