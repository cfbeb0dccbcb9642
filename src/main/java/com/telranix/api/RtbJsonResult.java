package com.telranix.api;

import com.telranix.config.Version;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Wrapper for JSON data returned by RTB server. Parses the JSON data and stores
 * the values the data includes (TDL + TelraNix ID values per version).
 */
public class RtbJsonResult
{
	// Version -> DI ID mapping
	private Map< Version, String > telraNixIdMap = new HashMap< Version, String >( 16 );
	// TDL
	private Long tdlMillis;
	/**
	 * Construct an instance from a JSON string returned by the RTB server.
	 * 
	 * @param rtbJson JSON string returned by RTB server
	 * @throws TelraNixException Unable to parse the JSON string
	 */
	public RtbJsonResult( String rtbJson ) throws TelraNixException
	{
		// A null string fails here, before the parse, so it surfaces as the raw exception rather
		// than as a TelraNixException.
		this( new StringReader( rtbJson ) );
	}
	/**
	 * Construct an instance from a JSON string returned by the RTB server.
	 * 
	 * @param inputStream InputStream of the JSON string returned by RTB server
	 * @throws TelraNixException Unable to parse the JSON string
	 */
	public RtbJsonResult( InputStream inputStream ) throws TelraNixException
	{
		// Uses the platform default charset, so a response in another encoding decodes with that
		// default, not its own.
		this( new InputStreamReader( inputStream ) );
	}
	/**
	 * Construct an instance from a JSON string returned by the RTB server.
	 * 
	 * @param reader Reader for the JSON string returned by RTB server
	 * @throws TelraNixException Unable to parse the JSON string
	 */
	@SuppressWarnings( "unchecked" )
	public RtbJsonResult( Reader reader ) throws TelraNixException
	{
		try
		{
			final JSONTokener tokener = new JSONTokener( reader );
			// Any parse failure from here on, including a non-object root, is wrapped by the catch
			// below.
			final JSONObject rootObject = new JSONObject( tokener );
			// Get the TDL millis (number)
			if ( rootObject.has( "tdl_millis" ) && !rootObject.isNull( "tdl_millis" ) )
			{
				// Only set when the key is present and not JSON null; otherwise it stays null and
				// getTdlMillis throws.
				this.tdlMillis = Long.valueOf( rootObject.getLong( "tdl_millis" ) );
			}
			// Iterate over all TelraNix IDs returned
			for ( final Iterator< String > i = rootObject.keys(); i.hasNext(); /* nothing */ )
			{
				// Every key other than tdl_millis must parse as a Version and hold a string; one
				// that does not aborts the whole construction.
				final String key = i.next();
				// Skip the TDL key...
				if ( key.equals( "tdl_millis" ) ) continue;
				// Map the rest as version / string pairs
				this.telraNixIdMap.put( new Version( key ), (String)rootObject.get( key ) );
			}
		}
		catch ( Exception ex )
		{
			// The message carries the cause text, and the cause itself is kept for the stack
			// trace.
			throw new TelraNixException( "Unable to parse RTB JSON: " + ex.getMessage(), ex );
		}
	}
	/**
	 * @return Output the TDL (tdl_millis) data as a long number
	 * @throws TelraNixException No TDL found in the RTB JSON response
	 */
	public long getTdlMillis() throws TelraNixException
	{
		// Absent or null tdl_millis in the input is only reported here, on first read, not at
		// construction.
		if ( this.tdlMillis == null )
		{
			throw new TelraNixException( "No TDL found in JSON." );
		}
		return this.tdlMillis;
	}
	/**
	 * @return Output a read-only map of recipe / DI ID pairs found from the RTB JSON response
	 */
	public Map< Version, String > getTelraNixIdMap()
	{
		// A read-only view over the live map, not a copy.
		return Collections.unmodifiableMap( this.telraNixIdMap );
	}
}
