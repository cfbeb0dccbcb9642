package com.telranix.api;

import com.telranix.config.Version;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class responsible for performing a "virtualization" on input data. Input data is transformed based on internal rules before hashing to allow
 * strong matching with more browsers.
 * 
 */
final class Virtualizer
{
	private Virtualizer()
	{
		/* No public construction */
	}
	/**
	 * Recipe versions with no entry get an empty parameter map from virtualizeInputData, not an
	 * error.
	 */
	private static final Map< InternalRecipeVersion, List< VirtualParameter > > VIRTUAL_PARAM_MAP = new EnumMap< InternalRecipeVersion, List< VirtualParameter > >(
			InternalRecipeVersion.class );
	static
	{
		// Web mapping
		List< VirtualParameter > bridge_2_3_16 = new ArrayList< Virtualizer.VirtualParameter >();
		// List order is the order in which each parameter writes into the shared output map.
		bridge_2_3_16.add( new Bridge_2_3_16.NavigatorCookieEnabled() );
		bridge_2_3_16.add( new Bridge_2_3_16.DocumentDefaultCharset() );
		bridge_2_3_16.add( new Bridge_2_3_16.ThreeOctetIp() );
		bridge_2_3_16.add( new Bridge_2_3_16.UserAgent() );
		// Add more web recipes here...
		
		// Mobile mapping
		List< VirtualParameter > isolated_4_3 = new ArrayList< Virtualizer.VirtualParameter >();
		isolated_4_3.add( new Nautilus.ScreenArea() );
		// The mobile 4.3 recipe reuses the web IPv4 rule; the S variant deliberately gets only
		// screen area.
		isolated_4_3.add( new Bridge_2_3_16.ThreeOctetIp() );
		List< VirtualParameter > isolated_4_3_S = new ArrayList< Virtualizer.VirtualParameter >();
		isolated_4_3_S.add( new Nautilus.ScreenArea() );
		// Add more mobile recipes here...
		
		// Stick all lists into the main map for disposition
		VIRTUAL_PARAM_MAP.put( InternalRecipeVersion.WEB_APP_BRIDGE_2_3_16, bridge_2_3_16 );
		VIRTUAL_PARAM_MAP.put( InternalRecipeVersion.MOBILE_ISOLATED_4_3, isolated_4_3 );
		VIRTUAL_PARAM_MAP.put( InternalRecipeVersion.MOBILE_ISOLATED_4_3_S, isolated_4_3_S );
	}
	/**
	 * Several external versions can point at one internal recipe; each internal recipe is
	 * virtualized once and its result shared.
	 */
	static Map< InternalRecipeVersion, Map< String, String > > virtualizeInputData( Map< String, String > httpHeaderMap,
			Map< String, String > collectedParameterMap, String browserIpAddress,
			Map< Version, InternalRecipeVersion > internalRecipeVersionMap )
	{
		Map< InternalRecipeVersion, Map< String, String >> virtualizedInputDataMap = new EnumMap< InternalRecipeVersion, Map< String, String >>(
				InternalRecipeVersion.class );
		for ( Map.Entry< Version, InternalRecipeVersion > entry : internalRecipeVersionMap.entrySet() )
		{
			InternalRecipeVersion internalRecipeVersion = entry.getValue();
			// Input maps are the same for every recipe, so a repeat recipe would only reproduce
			// the same result.
			if ( virtualizedInputDataMap.containsKey( internalRecipeVersion ) )
			{
				continue;
			}
			Map< String, String > virtualParamMap = new HashMap< String, String >();
			List< VirtualParameter > virtualParameters = VIRTUAL_PARAM_MAP.get( internalRecipeVersion );
			if ( virtualParameters == null )
			{
				virtualizedInputDataMap.put( internalRecipeVersion, virtualParamMap );
				continue;
			}
			for ( VirtualParameter virtualParameter : virtualParameters )
			{
				virtualParameter.virtualize( virtualParamMap, httpHeaderMap, collectedParameterMap, browserIpAddress );
			}
			virtualizedInputDataMap.put( internalRecipeVersion, virtualParamMap );
		}
		return virtualizedInputDataMap;
	}
	private interface VirtualParameter
	{
		void virtualize( Map< String, String > virtualParamMap, Map< String, String > httpHeaderMap,
				final Map< String, String > collectedParameterMap, final String browserIpAddress );
	}
	// One nested class per mapping, with a nested class for each virtual parameter
	
	static class Nautilus
	{
		/**
		 * Writes ScreenArea as width times height, e.g. 1080 and 1920 give "2073600".
		 */
		static class ScreenArea implements VirtualParameter
		{
			public void virtualize( Map< String, String > virtualParamMap, Map< String, String > httpHeaderMap,
					final Map< String, String > collectedParameterMap, String browserIpAddress )
			{
				try
				{
					String screenWidthString = collectedParameterMap.get( "ScreenWidth" );
					String screenHeightString = collectedParameterMap.get( "ScreenHeight" );
					// A missing or non-numeric dimension throws and is swallowed, so ScreenArea is
					// simply left out.
					long screenWidth = Long.parseLong( screenWidthString );
					long screenHeight = Long.parseLong( screenHeightString );
					long area = screenWidth * screenHeight;
					String areaString = area + "";
					virtualParamMap.put( "ScreenArea", areaString );
				}
				catch ( Exception ex )
				{
					/* No screen area to add if there are issues. */
				}
			}
		}
	}
	static class Bridge_2_3_16
	{
		private static final String NAV_PLATFORM_IPAD = "iPad";
		private static final String USER_AGENT_VERSION = "Version/";
		private static final String USER_AGENT_MOBILE_VERSION = "Mobile/";
		private static final String USER_AGENT_VERSION_REGEX = USER_AGENT_VERSION + "\\S+";
		private static final Pattern IOS_REGEX = Pattern.compile( "(\\(iPad;|\\(iPhone;|\\(iPod;)" );
		private static final Pattern ANDROID_REGEX = Pattern.compile( ";\\sAndroid\\s" );
		private static final Pattern KINDLE_REGEX = Pattern.compile( "Kindle|Silk" );
		
		/**
		 * This map is used to set iOS browser charsets per navigator language.
		 */
		static final Map< String, String > CHARSET_FIX_MAP = new HashMap< String, String >();
		static
		{
			// Keys are lower-case because the language is lower-cased before lookup.
			CHARSET_FIX_MAP.put( "ru-ru", "windows-1251" );
			CHARSET_FIX_MAP.put( "ja-jp", "cp932" );
			CHARSET_FIX_MAP.put( "zh-tw", "big5" );
		}
		
		static class NavigatorCookieEnabled implements VirtualParameter
		{
			public void virtualize( Map< String, String > virtualParamMap, Map< String, String > httpHeaderMap,
					final Map< String, String > collectedParameterMap, String browserIpAddress )
			{
				// Always set the VirtualNavigatorCookieEnabled variable to "true".
				virtualParamMap.put( "VirtualNavigatorCookieEnabled", "true" );
			}
		}
		
		static class DocumentDefaultCharset implements VirtualParameter
		{
			public void virtualize( Map< String, String > virtualParamMap, Map< String, String > httpHeaderMap,
					final Map< String, String > collectedParameterMap, String browserIpAddress )
			{
				String documentDefaultCharset = Utility.emptyIfNull( collectedParameterMap.get( "DocumentDefaultCharset" ) );
				String userAgent = Utility.emptyIfNull( httpHeaderMap.get( "user-agent" ) );
				/*
				 * On iOS: if navigator.language is ru-ru, ja-jp or zh-tw use the mapped charset (windows-1251, cp932, big5), otherwise use the lower-cased
				 * document charset.
				 */
				if ( isIosUserAgent( userAgent ) )
				{
					// On iOS a matching language overrides the collected charset entirely; e.g.
					// "RU-RU" yields "windows-1251".
					String navigatorUserLanguage = Utility.emptyIfNull( collectedParameterMap.get( "NavigatorUserLanguage" ) );
					navigatorUserLanguage = navigatorUserLanguage.toLowerCase();
					for ( Map.Entry< String, String > kvp : Bridge_2_3_16.CHARSET_FIX_MAP.entrySet() )
					{
						if ( navigatorUserLanguage.equals( kvp.getKey() ) )
						{
							virtualParamMap.put( "VirtualDocumentDefaultCharset", kvp.getValue() );
							return;
						}
					}
					// Only iOS values are lower-cased; other platforms keep the charset exactly as
					// collected.
					documentDefaultCharset = documentDefaultCharset.toLowerCase();
				}
				virtualParamMap.put( "VirtualDocumentDefaultCharset", documentDefaultCharset );
			}
		}
		
		static class ThreeOctetIp implements VirtualParameter
		{
			public void virtualize( Map< String, String > virtualParamMap, Map< String, String > httpHeaderMap,
					final Map< String, String > collectedParameterMap, String browserIpAddress )
			{
				if ( browserIpAddress == null )
				{
					return;
				}
				// Validate the IP address split by "."
				String[] ipArr = browserIpAddress.split( "\\." );
				// split drops trailing empty parts, so "1.2.3." yields three parts and is rejected
				// here.
				if ( ipArr.length != 4 )
				{
					return;
				}
				try
				{
					for ( int i = 0; i < 4; ++i )
					{
						int octet = Integer.parseInt( ipArr[ i ] );
						if ( octet < 0 || octet > 255 )
						{
							return;
						}
					}
				}
				catch ( Exception ex )
				{
					return;
				}
				// If this is a valid IP at this point, modify and add
				virtualParamMap.put( "IPv4_FirstThreeOctets", ipArr[ 0 ] + "." + ipArr[ 1 ] + "." + ipArr[ 2 ] );
			}
		}
		
		static class UserAgent implements VirtualParameter
		{
			public void virtualize( Map< String, String > virtualParamMap, Map< String, String > httpHeaderMap,
					final Map< String, String > collectedParameterMap, String browserIpAddress )
			{
				String navigatorAppVersion = Utility.emptyIfNull( collectedParameterMap.get( "NavigatorAppVersion" ) );
				String navigatorUserAgent = Utility.emptyIfNull( collectedParameterMap.get( "NavigatorUserAgent" ) );
				String navigatorPlatform = Utility.emptyIfNull( collectedParameterMap.get( "NavigatorPlatform" ) );
				String userAgent = Utility.emptyIfNull( httpHeaderMap.get( "user-agent" ) );
				
				// Strip a trailing GUID from Chrome (CriOS) UA strings.
				// For example:
				// iPad;.*;.*;CriOS/\d+
				// (2663DB8C-C804-4A87-EB03-170527FE992D)
				Pattern pattern = Pattern.compile( "(^.*CriOS.*) \\([A-Z0-9]{8}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{12}\\)" );
				// Only navigator values are stripped of the GUID; the HTTP user-agent is left as
				// is.
				Matcher matcher = pattern.matcher( navigatorUserAgent );
				if ( matcher.matches() )
				{
					navigatorUserAgent = matcher.group( 1 );
				}
				Matcher appVersionMatcher = pattern.matcher( navigatorAppVersion );
				if ( appVersionMatcher.matches() )
				{
					navigatorAppVersion = appVersionMatcher.group( 1 );
				}
				
				// IPAD - Fix UserAgent strings for iOS devices that don't report them correctly
				if ( NAV_PLATFORM_IPAD.equals( navigatorPlatform ) )
				{
					// Rewriting happens before the OS-version step so that step sees the iPad
					// forms.
					navigatorAppVersion = navigatorAppVersion.replaceAll( "CPU OS", "CPU iPad OS" );
					navigatorAppVersion = navigatorAppVersion.replaceAll( "iPhone", "iPad" );
					navigatorUserAgent = navigatorUserAgent.replaceAll( "CPU OS", "CPU iPad OS" );
					navigatorUserAgent = navigatorUserAgent.replaceAll( "iPhone", "iPad" );
					userAgent = userAgent.replaceAll( "CPU OS", "CPU iPad OS" );
					userAgent = userAgent.replaceAll( "iPhone", "iPad" );
				}
				// Use the iOS version as the 'Version' number in all three strings.
				String[] args = new String[] {
						userAgent, navigatorUserAgent, navigatorAppVersion
				};
				// Rewrites the array in place; the three values are read back from it.
				massageOsVersion( args );
				userAgent = args[ 0 ];
				navigatorUserAgent = args[ 1 ];
				navigatorAppVersion = args[ 2 ];
				/*
				 * Decide whether the values consistently look like an Android or an iOS device; only then is the build token (Android) or the Safari
				 * token (iOS) stripped.
				 */
				boolean isAndroid = isAndroidDevice( userAgent, navigatorUserAgent, navigatorAppVersion );
				boolean isIos = isIosDevice( userAgent, navigatorUserAgent, navigatorAppVersion );
				// Map of values.
				Map< String, String > userAgentMap = new HashMap< String, String >();
				userAgentMap.put( "VirtualUserAgent", userAgent );
				userAgentMap.put( "VirtualNavigatorUserAgent", navigatorUserAgent );
				userAgentMap.put( "VirtualNavigatorAppVersion", navigatorAppVersion );
				//
				// Neither or both detected.
				if ( ( !isAndroid && !isIos ) || ( isAndroid && isIos ) )
				{
					/*
					 * Since no special rules were triggered, just set all the "virtual" values to be the same as their non-virtual values.
					 */
					virtualParamMap.put( "VirtualUserAgent", userAgent );
					virtualParamMap.put( "VirtualNavigatorUserAgent", navigatorUserAgent );
					virtualParamMap.put( "VirtualNavigatorAppVersion", navigatorAppVersion );
					return;
				}
				if ( isAndroid && !isIos )
				{
					// Android: remove everything after the 4th semicolon up to the closing parenthesis.
					for ( Map.Entry< String, String > kvp : userAgentMap.entrySet() )
					{
						// Each value is cut independently; one without a 4th semicolon or a later
						// ')' is kept whole.
						int currentIndex = findIndexOf4thAndroidSemiColon( kvp.getValue() );
						if ( currentIndex == -1 )
						{
							virtualParamMap.put( kvp.getKey(), kvp.getValue() );
							continue;
						}
						int nextParens = kvp.getValue().indexOf( ")", currentIndex );
						if ( nextParens == -1 )
						{
							virtualParamMap.put( kvp.getKey(), kvp.getValue() );
							continue;
						}
						// Keeps the 4th semicolon, drops through the ')'; e.g. "(a; b; c; d;
						// build) x" becomes "(a; b; c; d; x".
						String value = kvp.getValue().substring( 0, ( currentIndex + 1 ) ) + kvp.getValue().substring( nextParens + 1 );
						virtualParamMap.put( kvp.getKey(), value );
					}
				}
				else
				{
					// iOS: cut off the trailing Safari token.
					for ( Map.Entry< String, String > kvp : userAgentMap.entrySet() )
					{
						// Cuts from the last " Safari/" to the end, dropping everything after it
						// too.
						int safariTokenStart = kvp.getValue().lastIndexOf( " Safari/" );
						if ( safariTokenStart == -1 )
						{
							virtualParamMap.put( kvp.getKey(), kvp.getValue() );
							continue;
						}
						String value = kvp.getValue().substring( 0, safariTokenStart );
						virtualParamMap.put( kvp.getKey(), value );
					}
				}
			}
		}
		private static boolean isIosUserAgent( String userAgent )
		{
			return IOS_REGEX.matcher( userAgent ).find();
		}
		private static boolean isAndroidUserAgent( String userAgent )
		{
			// Kindle or Silk strings are never treated as Android even with an Android token.
			return ANDROID_REGEX.matcher( userAgent ).find() && !KINDLE_REGEX.matcher( userAgent ).find();
		}
		private static int findIndexOf4thAndroidSemiColon( String input )
		{
			int idx = -1;
			for ( int cnt = 0; cnt < 4; ++cnt )
			{
				// Stops with -1 once the search would start past the end, rather than scanning
				// further.
				if ( idx + 1 >= input.length() )
				{
					// Avoid exceptions due to extraordinarily short UAs.
					idx = -1;
					break;
				}
				idx = input.indexOf( ';', idx + 1 );
				// A missing semicolon means there is no 4th one.
				if ( idx == -1 )
				{
					break;
				}
			}
			return idx;
		}
		private static void massageOsVersion( String[] input )
		{
			String userAgent = input[ 0 ];
			String navigatorUserAgent = input[ 1 ];
			String navigatorAppVersion = input[ 2 ];
			// Non iOS devices are left alone - no need to process them here.
			if ( !isIosUserAgent( userAgent ) )
			{
				return;
			}
			// We need to find the OS version and then ensure that the OS
			// version is also in the Version section.
			String osVersion = findOsVersion( userAgent );
			// Now, find the version from the Version string if found
			boolean hasVersion = userAgent.contains( USER_AGENT_VERSION );
			// Now, we need to take the OS version and insert it
			// into the user agent.
			String version = USER_AGENT_VERSION;
			// With no " OS " token found the version is empty, giving just "Version/".
			version += osVersion;
			if ( hasVersion )
			{
				// Replaces every "Version/<non-space>" token, e.g. "Version/9.0" becomes
				// "Version/9.3.2" for OS "9_3_2".
				navigatorUserAgent = navigatorUserAgent.replaceAll( USER_AGENT_VERSION_REGEX, version );
				navigatorAppVersion = navigatorAppVersion.replaceAll( USER_AGENT_VERSION_REGEX, version );
				userAgent = userAgent.replaceAll( USER_AGENT_VERSION_REGEX, version );
			}
			else
			{
				version += " ";
				version += USER_AGENT_MOBILE_VERSION;
				// Without a Version token one is inserted before each "Mobile/", e.g.
				// "Mobile/13F69" becomes "Version/9.3.2 Mobile/13F69".
				navigatorUserAgent = navigatorUserAgent.replaceAll( USER_AGENT_MOBILE_VERSION, version );
				navigatorAppVersion = navigatorAppVersion.replaceAll( USER_AGENT_MOBILE_VERSION, version );
				userAgent = userAgent.replaceAll( USER_AGENT_MOBILE_VERSION, version );
			}
			input[ 0 ] = userAgent;
			input[ 1 ] = navigatorUserAgent;
			input[ 2 ] = navigatorAppVersion;
		}
		private static String findOsVersion( String userAgent )
		{
			int startPosition = userAgent.indexOf( " OS " );
			if ( startPosition == -1 )
			{
				return "";
			}
			// The version runs from just after " OS " to the next space; e.g. " OS 9_3_2 like"
			// gives "9.3.2".
			int endPosition = userAgent.indexOf( " ", startPosition + 4 );
			if ( endPosition == -1 )
			{
				return "";
			}
			String osVersion = userAgent.substring( startPosition + 4, endPosition );
			
			osVersion = osVersion.replaceAll( "_", "." );
			return osVersion;
		}
		private static boolean isAndroidDevice( String userAgent, String navigatorUserAgent, String navigatorAppVersion )
		{
			// Both navigator values blank falls back to the HTTP user-agent alone.
			if ( navigatorAppVersion.trim().length() == 0 && navigatorUserAgent.trim().length() == 0 )
			{
				/*
				 * Without navigator values only the HTTP user agent is checked.
				 */
				return isAndroidUserAgent( userAgent );
			}
			if ( !isAndroidUserAgent( userAgent ) )
			{
				return false;
			}
			if ( !isAndroidUserAgent( navigatorUserAgent ) )
			{
				return false;
			}
			if ( !isAndroidUserAgent( navigatorAppVersion ) )
			{
				return false;
			}
			// With navigator values present all three must agree: same user agent and app version
			// contained in it.
			if ( !userAgent.equals( navigatorUserAgent ) )
			{
				return false;
			}
			if ( !userAgent.contains( navigatorAppVersion ) )
			{
				return false;
			}
			return true;
		}
		private static boolean isIosDevice( String userAgent, String navigatorUserAgent, String navigatorAppVersion )
		{
			if ( navigatorAppVersion.trim().length() == 0 && navigatorUserAgent.trim().length() == 0 )
			{
				/*
				 * Without navigator values only the HTTP user agent is checked.
				 */
				return isIosUserAgent( userAgent );
			}
			if ( !isIosUserAgent( userAgent ) )
			{
				return false;
			}
			if ( !isIosUserAgent( navigatorUserAgent ) )
			{
				return false;
			}
			if ( !isIosUserAgent( navigatorAppVersion ) )
			{
				return false;
			}
			if ( !userAgent.equals( navigatorUserAgent ) )
			{
				return false;
			}
			if ( !userAgent.contains( navigatorAppVersion ) )
			{
				return false;
			}
			{
				String[] userAgentTokens = userAgent.split( " " );
				// The last space-separated token must start with "Safari/"; split never yields an
				// empty array here since the string is non-blank.
				if ( !userAgentTokens[ userAgentTokens.length - 1 ].startsWith( "Safari/" ) )
				{
					return false;
				}
			}
			{
				String[] navAppTokens = navigatorAppVersion.split( " " );
				if ( !navAppTokens[ navAppTokens.length - 1 ].startsWith( "Safari/" ) )
				{
					return false;
				}
			}
			return true;
		}
	}
}
