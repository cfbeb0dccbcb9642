/*
 * Scores one parameter value with a single rule chosen by name. The rule is run against each
 * configured set of arguments in the order they were added. The result is the group weight times
 * the feature weight of the first match, or times the default feature weight if nothing matches.
 * Rule instances are shared by all groups through a static map filled once.
 */
package com.telranix.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class QualityScoreFeatureGroup
{
   /**
    * Keys are the rule-type strings used in the configuration; each rule keeps no state, so one
    * instance serves every group.
    */
   private static Map<String,QualityScoreRule> RULE_NAME_MAP = new HashMap<String,QualityScoreRule>();
   private double weight;
   private double defaultFeatureWeight;
   private QualityScoreRule rule;
   private List<RuleExecution> ruleExecutionList = new ArrayList<RuleExecution>();

   static
   {
      RULE_NAME_MAP.put("EQUALITY",new EqualityRule());
      RULE_NAME_MAP.put("LENGTH",new LengthRule());
      RULE_NAME_MAP.put("WORD_COUNT",new WordCountRule());
   }

   /**
    * A rule name not in the map throws, so a constructed group always has a rule.
    */
   QualityScoreFeatureGroup(double weight, double defaultFeatureWeight, String ruleTypeString) throws TelraNixException
   {
      this.weight = weight;
      this.defaultFeatureWeight = defaultFeatureWeight;
      QualityScoreRule rule = RULE_NAME_MAP.get(ruleTypeString);
      if (rule == null)
      {
         throw new TelraNixException("Unknown rule type: " + ruleTypeString);
      }
      else
      {
         this.rule = rule;
      }
   }

   /**
    * The params list is stored as given, not copied.
    */
   void addRuleExecution(double featureWeight, List<Object> params)
   {
      RuleExecution ruleExecution = new RuleExecution();
      ruleExecution.featureWeight = featureWeight;
      ruleExecution.params = params;
      ruleExecutionList.add(ruleExecution);
   }

   /**
    * For example, with weight 2.0, a LENGTH rule, executions (0.5, [5]) and (1.0, [3]), and the
    * value "abc", the first execution fails, the second matches, and the result is 2.0.
    */
   double run(String parameterValue)
   {
      for (RuleExecution ruleExecution : ruleExecutionList)
      {
         boolean result = rule.run(parameterValue,ruleExecution.params);
         if (result)
         {
            return weight * ruleExecution.featureWeight;
         }
      }
      // This is also the result when no executions were added.
      return weight * defaultFeatureWeight;
   }

   private static class RuleExecution
   {
      double featureWeight;
      List<Object> params;
   }

   /**
    * Matches when the value's length equals the first argument; a null value counts as length 0,
    * and a first argument that is not an Integer never matches.
    */
   private static class LengthRule implements QualityScoreRule
   {
      public boolean run(String paramValue, List<Object> args)
      {
         if (args.size() == 0)
         {
            return false;
         }
         if (!(args.get(0) instanceof Integer))
         {
            return false;
         }
         Integer arg = (Integer) args.get(0);
         if (arg == null)
         {
            return false;
         }
         int expectedLength = arg;
         int paramValueLength = paramValue == null ? 0 : paramValue.length();
         return paramValueLength == expectedLength;
      }
   }

   /**
    * Numbers are compared through toString, so a JSON 5 matches "5", while 5.0 would need "5.0".
    */
   private static class EqualityRule implements QualityScoreRule
   {
      public boolean run(String paramValue, List<Object> args)
      {
         if (args.size() == 0)
         {
            return false;
         }
         String arg;
         if (args.get(0) instanceof String)
         {
            arg = (String) args.get(0);
         }
         else if (args.get(0) instanceof Number)
         {
            //we need to handle int/long the same
            arg = args.get(0).toString();
         }
         else
         {
            return false;
         }
         return Utility.safeStringEquals(paramValue,arg);
      }
   }

   /**
    * Trims the value and splits on runs of whitespace, so "  two words " counts 2; a null or blank
    * value counts 0; a first argument that is not an Integer never matches.
    */
   private static class WordCountRule implements QualityScoreRule
   {                                  
      public boolean run(String paramValue, List<Object> args)
      {
         if (args.size() == 0)
         {
            return false;
         }
         if (!(args.get(0) instanceof Integer))
         {
            return false;
         }
         Integer arg = (Integer)args.get(0);
         if (arg == null)
         {
            return false;
         }
         int expectedWordCount = arg;
         int paramValueWordCount;
         if (paramValue == null)
         {
            paramValueWordCount = 0;
         }
         else if (paramValue.trim().length() == 0)
         {
            // an empty string should always have a word count of zero
            // (not a count of 1 like String.split() would default to)
            paramValueWordCount = 0;
         }
         else
         {
            paramValueWordCount = paramValue.trim().split("\\s+").length;
         }
         return paramValueWordCount == expectedWordCount;
      }
   }
}
