/*
 * Tests one parameter value against argument values taken from the configuration.
 */
package com.telranix.api;

import java.util.List;

interface QualityScoreRule
{
   boolean run(String paramValue, List<Object> args);
}
