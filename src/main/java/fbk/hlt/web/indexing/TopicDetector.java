/*
 * Ranks topics for a set of keywords using an association model that is loaded lazily from
 * "_topics.asc" in a topic_models directory found relative to where this class is loaded from. For
 * each keyword, the model returns a flat list of pairs with a value at each even index and a topic
 * name at the following odd index. Each link adds FACTOTUM_RATE to the topic's score and 1 to its
 * keyword count. Each score is then multiplied by its count, and topics are sorted by descending
 * score and returned as "topic#score" strings.
 */
package fbk.hlt.web.indexing;

import fbk.hlt.utility.archive.AssociationSetCounter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TopicDetector {
     private AssociationSetCounter topicsASC = null;
     /**
      * Every keyword-topic link adds this amount, so a topic reached by two keywords scores
      * (3+3)*2=12 while a topic reached by one keyword scores 3*1=3.
      */
     private static int FACTOTUM_RATE = 3; // topic's factor to establish the importance for generic keywords (topics linked with a lot of keywords).
     private static boolean DEBUG = false;

     /**
      * Cuts the class location at "/lib/" or "/classes/" and appends "/topic_models/", so
      * "/app/lib/x.jar!/..." becomes "/app/topic_models/". If loading fails, the trace is printed
      * and topicsASC stays null, so getTopics returns an empty list and tries loading again on its
      * next call.
      */
     private void loadTopicModel() {
          String topicsDir = TopicDetector.class.getResource("TopicDetector.class").getPath();
          topicsDir = topicsDir.replaceFirst("file:", "");
          if(topicsDir.matches(".+"+File.separator+"lib"+File.separator+".+"))
            topicsDir = topicsDir.replaceFirst(File.separator+"lib"+File.separator+".+","")+File.separator+"topic_models"+File.separator;
          if(topicsDir.matches(".+"+File.separator+"classes"+File.separator+".+"))
            topicsDir = topicsDir.replaceFirst(File.separator+"classes"+File.separator+".+","")+File.separator+"topic_models"+File.separator;

          try {
               topicsASC = new AssociationSetCounter(topicsDir+"_topics.asc");
          }catch(Exception e) {e.printStackTrace();}
     }

     /**
      * Takes the first entry of a one-topic list; when no topic is found that list is empty, and
      * get(0) throws IndexOutOfBoundsException.
      */
     public String getTopic(String[] keywords) throws IOException {
          return (String)getTopics(keywords,1).get(0);
     }

     /**
      * Passing num 0 means no limit, so every scored topic is returned.
      */
     public List getTopics(String[] keywords) throws IOException {
          return getTopics(keywords,0);
     }

     public List getTopics(String[] keywords, int num) throws IOException {
          if(topicsASC == null)
               loadTopicModel();

          if(topicsASC != null && keywords != null) {
               List topicList = new ArrayList();
               HashMap<String,Integer> topicCount = new HashMap();
               HashMap<String, Integer> topicCountKeys = new HashMap();
               List counter = null;
               for(int i=0; i<keywords.length; i++) {
                    counter = topicsASC.getLinkedItems(keywords[i]);
                    if(counter != null) {
                         for(int c=0; c<counter.size(); c+=2) {
                              if(DEBUG) System.err.println(keywords[i]+" "+counter.get(c+1)+": "+counter.get(c));
                              // A topic seen again gains FACTOTUM_RATE, and its keyword count
                              // grows by one.
                              if(topicCount.containsKey(counter.get(c+1))) {
                                   topicCount.put((String)counter.get(c+1), topicCount.get(counter.get(c+1))+FACTOTUM_RATE);

                                   topicCountKeys.put((String)counter.get(c+1), topicCountKeys.get(counter.get(c+1))+1);
                              } else {
                                   topicCount.put((String)counter.get(c+1), (Integer)counter.get(c));
                                   // The first link sets the score to FACTOTUM_RATE, replacing the
                                   // value put on the line above.
                                   topicCount.put((String)counter.get(c+1), FACTOTUM_RATE);

                                   topicCountKeys.put((String)counter.get(c+1), 1);
                              }
                         }
                    } else if(DEBUG)
                         System.err.println(keywords[i]+" #Factotum:"+FACTOTUM_RATE);
               } // end for keywords

               Iterator iter = topicCount.keySet().iterator();
               while(iter.hasNext()) {
                    String key = (String)iter.next();
                    // Multiplying by the keyword count favours topics shared by several keywords
                    // over topics reached through a single one.
                    topicCount.put(key, topicCount.get(key)*topicCountKeys.get(key));
               }

               // Sort from greater to smaller
               List<Map.Entry> list = new ArrayList(topicCount.entrySet());
               Collections.sort(list, new Comparator<Map.Entry>() {
                    public int compare(Map.Entry e1, Map.Entry e2) {
                        Integer value1 = (Integer) e1.getValue();
                        Integer value2 = (Integer) e2.getValue();
                        return value2.compareTo(value1);
                    }
               });

               // With num 0, tcounter stays -1, and -1 < 0 holds for every entry, so all entries
               // are added; with num > 0, counting from 0 stops adding after num entries.
               int tcounter = -1;
               if(num>0) tcounter = 0;
               for(Map.Entry e : list) {
                    if(tcounter < num) {
                         if(DEBUG)
                              topicList.add(((String)e.getKey()).replaceFirst("#","")+"["+e.getValue()+"]");
                         else
                              topicList.add(((String)e.getKey()).replaceFirst("#","")+"#"+e.getValue());

                         if(num>0) tcounter++;
                    }
               }
               return topicList;
          }
          return new ArrayList();
     }
}
