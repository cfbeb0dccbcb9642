/*
 * Reads a JSON quality-score configuration, read through DecryptionInputStream and then GZIP, into
 * grade cutoffs and per-device-type scoring data. Cutoffs are sorted from highest to lowest, so
 * deduceQualityGrade can return the first one a score reaches. For each device type it stores a
 * constant and, per parameter name, the feature groups that score that parameter's value. All
 * fields are filled only in the constructor. Any failure while reading or parsing becomes a
 * TelraNixException.
 */
package com.telranix.api;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class QualityScoreConfiguration
{
   /**
    * Maps device type to parameter name to feature groups, in file order; a device type whose
    * feature-groups array is empty gets no entry here.
    */
   final Map<DeviceType,Map<String,Set<QualityScoreFeatureGroup>>> DATA_MAP = new EnumMap<DeviceType,Map<String,Set<QualityScoreFeatureGroup>>>(DeviceType.class);
   /**
    * After construction this has an entry for every DeviceType value, because the loop below
    * requires each one in the JSON.
    */
   final Map<DeviceType,Double> CONSTANT_MAP = new EnumMap<DeviceType,Double>(DeviceType.class);
   /**
    * Sorted by descending cutoff once parsing finishes.
    */
   private final List<Cutoff> CUTOFFS = new ArrayList<Cutoff>();
   String version;

   public QualityScoreConfiguration(final InputStream jsonConfiguration) throws TelraNixException
   {
      //decrypt, then GZIP; closing the GZIP stream closes the given stream too
      try (GZIPInputStream gzipInputStream = new GZIPInputStream(new DecryptionInputStream(jsonConfiguration)))
      {
         JSONObject qualityScoreDesc = new JSONObject(new JSONTokener(gzipInputStream));

         // A missing or non-string version aborts construction through the catch below.
         version = qualityScoreDesc.getString("version");

         //parse cutoffs
         JSONObject cutoffsObject = qualityScoreDesc.getJSONObject("cutoffs");
         // JSON key order is not relied on; the sort below sets the order.
         Iterator<String> keyIterator = cutoffsObject.keys();
         while (keyIterator.hasNext())
         {
            String grade = keyIterator.next();
            int cutoff = cutoffsObject.getInt(grade);
            CUTOFFS.add(new Cutoff(grade,cutoff));
         }
         // Cutoff.compareTo reverses the usual order, so cutoffs A:90, C:50, B:70 become A, B, C.
         Collections.sort(CUTOFFS);

         //parse device-types
         JSONObject deviceTypesObject = qualityScoreDesc.getJSONObject("device-types");

         // A device type missing from the JSON makes getJSONObject throw, so the whole
         // configuration fails; extra device types in the JSON are ignored.
         for (DeviceType deviceType : DeviceType.values())
         {
            JSONObject deviceTypeObject = deviceTypesObject.getJSONObject(deviceType.toString());
            CONSTANT_MAP.put(deviceType,deviceTypeObject.getDouble("constant"));
            JSONArray featureGroupsArray = deviceTypeObject.getJSONArray("feature-groups");
            for (int i=0; i<featureGroupsArray.length(); i++)
            {
               JSONObject featureGroupObject = featureGroupsArray.getJSONObject(i);
               JSONObject defaultObject = featureGroupObject.getJSONObject("default");
               String ruleType = featureGroupObject.getString("rule-type");
               String paramName = featureGroupObject.getString("parameter");
               double weight = featureGroupObject.getDouble("weight");
               double defaultFeatureWeight = defaultObject.getDouble("feature-weight");
               // An unknown rule-type throws here, and the catch below wraps that exception again.
               QualityScoreFeatureGroup featureGroup = new QualityScoreFeatureGroup(weight,defaultFeatureWeight,ruleType);
               JSONArray ruleExecutionsArray = featureGroupObject.getJSONArray("rule-executions");
               for (int j=0; j<ruleExecutionsArray.length(); j++)
               {
                  JSONObject ruleExecutionObject = ruleExecutionsArray.getJSONObject(j);
                  JSONArray paramsArray = ruleExecutionObject.getJSONArray("params");
                  double featureWeight = ruleExecutionObject.getDouble("feature-weight");
                  // Arguments stay as the parsed JSON objects, so each rule has to check their
                  // types itself.
                  List<Object> params = new ArrayList<Object>();
                  for (int k=0; k<paramsArray.length(); k++)
                  {
                     params.add(paramsArray.get(k));
                  }
                  featureGroup.addRuleExecution(featureWeight,params);
               }

               // Nested maps and sets are created on first use for each device type and parameter.
               Map<String,Set<QualityScoreFeatureGroup>> paramToFeatureGroupMap = DATA_MAP.get(deviceType);
               if (paramToFeatureGroupMap == null)
               {
                  paramToFeatureGroupMap = new HashMap<String,Set<QualityScoreFeatureGroup>>();
                  DATA_MAP.put(deviceType,paramToFeatureGroupMap);
               }
               Set<QualityScoreFeatureGroup> featureGroupSet = paramToFeatureGroupMap.get(paramName);
               if (featureGroupSet == null)
               {
                  // A LinkedHashSet keeps the groups in file order; QualityScoreFeatureGroup keeps
                  // the default identity equality, so every group is added.
                  featureGroupSet = new LinkedHashSet<QualityScoreFeatureGroup>();
                  paramToFeatureGroupMap.put(paramName,featureGroupSet);
               }
               featureGroupSet.add(featureGroup);
            }
         }
      }
      catch (Exception ex)
      {
         // Every failure, including a TelraNixException from a feature group, is wrapped into a
         // new TelraNixException.
         throw new TelraNixException(ex);
      }
   }

   //returns the grade of the highest cutoff reached, or the lowest grade if none is reached
   String deduceQualityGrade(int qualityScore) throws TelraNixException {
      // With cutoffs A:90, B:70, C:50, a score of 75 skips A and returns B, and a score of 40
      // matches none and falls through to the next line.
      for (Cutoff cutoff : CUTOFFS)
      {
         if (qualityScore >= cutoff.cutoff)
         {
            return cutoff.grade;
         }
      }
      // Falls back to the lowest grade; if the cutoffs object was empty, get(-1) throws
      // IndexOutOfBoundsException.
      return CUTOFFS.get(CUTOFFS.size()-1).grade;
   }

   private static class Cutoff implements Comparable<Cutoff> {
      private String grade;
      private int cutoff;
      
      public Cutoff(String grade, int cutoff) 
      {
         this.grade = grade;
         this.cutoff = cutoff;
      }

      public int compareTo(Cutoff other)
      {
         // The operands are swapped, so larger cutoffs sort first.
         return Integer.valueOf(other.cutoff).compareTo(cutoff);
      }
   }
}
