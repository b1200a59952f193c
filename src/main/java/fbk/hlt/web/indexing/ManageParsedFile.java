package fbk.hlt.web.indexing;

import annotation.MentionsManager;
import annotation.ReferenceType;

import fbk.hlt.web.WebParser;
import fbk.hlt.web.monitor.WebDateLogging;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Index;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.Field.TermVector;
import org.apache.lucene.index.IndexWriter;

public class ManageParsedFile {
	
	/**
	 * Id of the document being built; addMentions reads it when registering mentions, and parse
	 * reassigns it only after flushing the previous document.
	 */
	private String fileid = "";
	/**
	 * Both counters are reset at the start of each parse call.
	 */
	private int indexedDocs = 0;
	private int parsedDocs = 0;
	private boolean INDEXCONTENT = false;
	/**
	 * Store setting for the "token" field; only has effect when INDEXCONTENT is also on.
	 */
	private Store INDEXCONTENTANDSTORE = Store.NO;
	private boolean INDEXTOPIC = false;
	private boolean INDEXDATE = false;
	private TopicDetector topicdetector =new TopicDetector();
	/**
	 * When null, mentions are only joined into the "mentions" field, not registered anywhere.
	 */
	private MentionsManager mntmng = null;
	// Maps annotation type names to the reference types passed to the mentions manager
	public static final Map<String,String> spectypes= Collections.unmodifiableMap(
		new HashMap<String,String>(17) {{
			// Looked up with the part of a mention before its first '#', e.g. "per#John Smith"
			// looks up "per"; an unlisted prefix yields null.
			put("Artefact","artefact");
			put("Culture","culture");
			put("Ecofact","ecofact");
			put("Feature","feature");
			put("Location","loc");
			put("Organization","org");
			put("Person","per");
			put("Pubauthor","per");
			put("Publoc","loc");
			put("Puborg","org");
			put("Pubyear","time");
			put("Time","time");
			put("Site","site");
			put("per","per");
			put("org","org");
			put("loc","loc");
			put("gpe","loc");
			put("key","key");
		}});
	
	
	public ManageParsedFile(MentionsManager mntmng)  {
	
		if (mntmng != null)
			this.mntmng = mntmng;
		
	}
	
	public int getParsedDocs() {
		return parsedDocs;
	}
	
	public int getIndexedDocs() {
		return indexedDocs;
	}

	/**
	 * The index* switches only set flags read by parse, so they must be called before parse to
	 * take effect.
	 */
	public void indexContent() {
		INDEXCONTENT = true;
	}
	
	public void indexContentAndStore() {
		INDEXCONTENTANDSTORE = Store.YES;
	}
	
	public void indexTopics() {
		INDEXTOPIC = true;
	}
	
	public void indexDate() {
		INDEXDATE = true;
	}
	
	/**
	 * Returns the number of documents added in this call. The "position" field of each document is
	 * the offset of its header line, so a caller can seek back to it. IOExceptions are printed and
	 * swallowed, and the return then counts only documents added before the failure; other
	 * exceptions propagate after the finally block closes the file.
	 */
	public long parse(String archive, String infile, long filepointer, IndexWriter index) throws Exception {
		  
		
		Pattern xmlFileIdAttr = Pattern.compile("\\s*<file .*id=\"*([^\"|>]+)\"*>.*");
		// Captures the text of a one-line element, e.g. "  <url>x</url>" gives "x".
		Pattern xmlElemContent = Pattern.compile("\\s*<[^>]+>([^<]+)</[^>]+>");
		
		RandomAccessFile ra = null;
		indexedDocs = 0;
		parsedDocs = 0;
		
		try {

			// Only the ".xml" suffix selects XML element parsing; every other file is read as
			// header and token lines.
			boolean isInputXML = false;
			int linecount = 0;
			
			if(infile.endsWith(".xml"))
				isInputXML = true;
			
		      // Updated after each line is read, so when a header line is handled it holds that
		      // line's start offset.
		      long prevpointer = filepointer;
		      ra = new RandomAccessFile(infile,"r");
		      ra.seek(filepointer);
			
			// Content seen before the first header goes into this placeholder, which has no
			// "position" field and so is never added.
			Document doc = new Document();
			StringBuffer body = new StringBuffer();
			boolean inbody = false;
			String keywords="";
			String url=null,ifsplit="\t";
			// All four maps are keyed by entity id strings. allMentions keeps insertion order so
			// the mentions field follows the document; allMntStarts and allMntTriggers hold
			// space-joined start offsets and triggers; uniqueMentions maps a mention text to the
			// id of its first occurrence so that repeats can be merged.
			HashMap<String,String> uniqueMentions = new HashMap<String,String>();
			HashMap<String,String> allMentions = new LinkedHashMap<String,String>();
			HashMap<String,String> allMntStarts = new HashMap<String,String>();
			HashMap<String,String> allMntTriggers = new HashMap<String,String>();
			// Not reset per document, so entity ids keep increasing across all documents in one
			// call.
			int entitycounter=0;
			String[] items;
			String line;
			String mentions = "";
			// Column indexes set by "# FIELDS:"; 0 means the column is absent, since column 0 is
			// the token itself. These are not reset between documents.
			int mntposition=0,trgposition=0,nerposition=0;
			
			while ((line = ra.readLine()) != null) {
				linecount++;
				if(line.matches(".*<file.*")) {
					// Only a document opened by a header carries "position", so this flushes the
					// previous real document.
					if(doc.getField("position")!=null) {
						System.err.println((parsedDocs)+". ["+"line:"+linecount+", pos:"+doc.getField("position").stringValue()+"] fileid:"+fileid+", url:"+url);
						if(url != null) {
							Field f = new Field("url",url,Store.YES,Index.NOT_ANALYZED,TermVector.NO);
							doc.add(f);
						}
						if(keywords.trim().length()>0) {
							Field f = new Field("keywords",keywords.trim(),Store.YES,Index.ANALYZED,TermVector.NO);
							doc.add(f);
						}
						if(INDEXCONTENT && body.length()>0) {
							Field f = new Field("token",body.toString(),INDEXCONTENTANDSTORE,Index.ANALYZED,TermVector.NO);
							doc.add(f);
						}
						mentions = addMentions(doc, allMentions, uniqueMentions, allMntStarts, allMntTriggers, entitycounter);
						if(INDEXTOPIC && keywords.length()>0) {
							// Removes "<#>" separators from keywords, cuts any " word#" prefix in
							// the mention list to a space and turns underscores into spaces, e.g.
							// " key#stone_age" becomes " stone age".
							Field f = new Field("topics",getTopics(keywords.replaceAll("\\s*<#>", "")+mentions.replaceAll(" [\\w|/]+#", " ").replaceAll("_"," ")),
									Store.YES,Index.ANALYZED,TermVector.NO);
							doc.add(f);
						}
						index.addDocument(doc);
						indexedDocs++;
					}
					// Per-document state is reset here; entitycounter and the column indexes carry
					// over.
					parsedDocs++;
					inbody = false;
					keywords="";
					body.setLength(0);
					allMntStarts.clear();
					allMentions.clear();
					allMntTriggers.clear();
					uniqueMentions.clear();
					doc = new Document();
					Field f = new Field("archive",archive,Store.YES,Index.NOT_ANALYZED,TermVector.NO);
					doc.add(f);
					// The path is stored but not indexed, while archive and position are single
					// untokenized terms.
					f = new Field("filepath",infile,Store.YES,Index.NO,TermVector.NO);
					doc.add(f);
					f = new Field("position",String.valueOf(prevpointer),Store.YES,Index.NOT_ANALYZED,TermVector.NO);
					doc.add(f);
					
				    Matcher m = xmlFileIdAttr.matcher(line);
				    if(m.find()) {
				    	fileid = m.group(1);
						// A whitespace-only id falls back to one more than the writer's numDocs().
						// If the tag has no id, fileid keeps its previous value and no fileid
						// field is added.
						if(fileid.trim().equals("")) {
							fileid = String.valueOf(index.numDocs()+1);
						}
				        f = new Field("fileid",fileid,Store.YES,Index.NOT_ANALYZED,TermVector.NO);
				        doc.add(f);
				    }
					
				} else if(line.startsWith("# FILE:")) {

					parsedDocs++;
					if(doc.getField("position")!=null) {
						System.err.println((parsedDocs)+". ["+"line:"+linecount+", pos:"+doc.getField("position").stringValue()+"] fileid:"+doc.getField("fileid").stringValue()+", url:"+url);
						if(url != null) {
							Field f = new Field("url",url,Store.YES,Index.NOT_ANALYZED,TermVector.NO);
							doc.add(f);
						}
						if(keywords.trim().length()>0) {
							Field f = new Field("keywords",keywords.trim(),Store.YES,Index.ANALYZED,TermVector.NO);
							doc.add(f);
						}
						mentions = addMentions(doc, allMentions, uniqueMentions, allMntStarts, allMntTriggers, entitycounter);
						Field f;
						if(INDEXCONTENT && body.length()>0) {
							f = new Field("token",body.toString(),INDEXCONTENTANDSTORE,Index.ANALYZED,TermVector.NO);
							doc.add(f);
						}
						if(INDEXTOPIC && keywords.length()>0) {
							// Here the mention list goes into topics with only underscores
							// replaced.
							Field f1 = new Field("topics",getTopics(keywords.replaceAll("\\s*<#>", "")+mentions.replaceAll("_"," ")),
									Store.YES,Index.ANALYZED,TermVector.NO);
							doc.add(f1);
						}
						index.addDocument(doc);
						indexedDocs++;
					}
					
					// Documents of this format always get their id from the writer's document
					// count.
					fileid = String.valueOf(index.numDocs()+1);
					// E.g. "# FILE: a/b.txt" gives the url "a/b.txt".
					url = line.replaceFirst("^# FILE:\\s","").trim();
					inbody = false;
					body.setLength(0);
					keywords="";
					allMntStarts.clear();
					allMentions.clear();
					allMntTriggers.clear();
					uniqueMentions.clear();
					doc = new Document();
					Field f = new Field("archive",archive,Store.YES,Index.NOT_ANALYZED,TermVector.NO);
					doc.add(f);
					f = new Field("filepath",infile,Store.YES,Index.NO,TermVector.NO);
					doc.add(f);
					f = new Field("position",String.valueOf(prevpointer),Store.YES,Index.NOT_ANALYZED,TermVector.NO);
					doc.add(f);
					
					f = new Field("fileid",fileid,Store.YES,Index.NOT_ANALYZED,TermVector.NO);
					doc.add(f);
					
					
				} else if(isInputXML) {

					// Each recognised element must open and close on one line for its text to be
					// captured.
					if(line.matches("^\\s*<url>.+</url>.*")) {
						Matcher m = xmlElemContent.matcher(line);	
					      if (m.find()) {
					    	  url = m.group(1);
					      }
					} else if(line.matches("^\\s*<dtime>.+</dtime>.*")) {
						Matcher m = xmlElemContent.matcher(line);
						if (m.find()) {
				            String time = WebParser.getTime(m.group(1));
				            if (time != null) {
								// The first eight characters of the normalised time go to date
								// logging.
								if(INDEXDATE) WebDateLogging.add(archive,time.substring(0,8));
				            	  Field f = new Field("dtime",time,Store.YES,Index.NOT_ANALYZED,TermVector.NO);
								  doc.add(f);
				              } else {
				                  System.err.println("# ERROR PARSING TIME ("+archive+"): "+ line);
				              }
					      }
					} else if(line.matches("^\\s*<date>.+</date>.*")) {
						Matcher m = xmlElemContent.matcher(line);
						if (m.find()) {
				            Field f = new Field("date",m.group(1),Store.YES,Index.NOT_ANALYZED,TermVector.NO);
							doc.add(f);
					      }
					} else if(line.matches("^\\s*<keyword.*") || line.matches("^\\s*<subject.*") || line.matches("^\\s*<title.*")) {
						// readLine maps each byte to one char, so re-encoding as Latin-1 recovers
						// the raw bytes, which are then decoded as UTF-8.
						Matcher m = xmlElemContent.matcher(new String(line.getBytes("Latin1"),"UTF8"));	
					      if (m.find()) {
					    	  keywords +=" "+m.group(1);
					    	  // Only keyword elements become mentions, e.g. "<keyword>stone
					    	  // age</keyword>" gives "key#stone_age" with start -1, since it has
					    	  // no token offset.
					    	  if(line.matches("^\\s*<keyword.*")) {
							  	entitycounter++;
							  	allMntStarts.put(String.valueOf(entitycounter),"-1");
							  	allMentions.put(String.valueOf(entitycounter),"key#"+m.group(1).trim().replaceAll("\\s+", "_"));
					    	  }
					    	  if(line.matches("^\\s*<title.*")) {
					    		  body.append(" ").append(m.group(1)).append(" ");
					    		  
					    	  }
					      } 
					} else {
						// When <content> and </content> share a line, the closing branch appends
						// the text once and clears inbody before the check below.
						if(line.contains("<content>")) {
							line = line.replaceFirst("\\s*<content>","");
							if(INDEXCONTENT) inbody = true;
						}
					    if(line.contains("</content>")) {
					    	line = line.replaceFirst("</content>\\s*","");
					    	body.append(new String(line.getBytes("Latin1"),"UTF8")).append("\n");
					    	inbody = false; // And reset for next file
					    }
						if(inbody) {
					    	body.append(new String(line.getBytes("Latin1"),"UTF8")).append("\n");
					    }
					}
				} else if(!line.startsWith("# ") && line.length()>0) {
				    
					String fields[] = line.split(ifsplit);
					// A nerType column takes precedence over a mention column.
					if(nerposition>0)
					{
						if(fields.length>nerposition && !fields[nerposition].equalsIgnoreCase("O")) {
							// Each "/"-separated item is "type#id". For a token "John" with
							// "per#7", a new id 7 gets "per#John" and John's start offset; a later
							// token "Smith" with "per#7" extends it to "per#John Smith".
							String[] nerItems = fields[nerposition].split("/");
							for(String nerType:nerItems) {
								String nerID	= nerType.replaceFirst(".*#", "");
								if(allMentions.containsKey(nerID)) {
									allMentions.put(nerID, allMentions.get(nerID)+" "+fields[0]);
								} else {
									allMntStarts.put(nerID,fields[2]);
									allMentions.put(nerID, nerType.replaceFirst("#.*", "").replaceFirst("found", "")+"#"+fields[0]);
								}
							}
						}
					} else if(mntposition>0) {
						// BIO tags: O, nominal and pronominal tags are skipped.
						if(fields.length>mntposition && !fields[mntposition].equalsIgnoreCase("O")
								&& !fields[mntposition].contains("_NOM")
								&& !fields[mntposition].contains("_PRO")) {
							if (fields[mntposition].startsWith("B-")) {
								
								// On each B- tag the previous entity is settled: if its text
								// already occurred, its starts and triggers are appended to the
								// earlier id and its entry removed, so the counter id is reused;
								// otherwise it is recorded as unique and the counter advances.
								if(allMentions.containsKey(String.valueOf(entitycounter)) && uniqueMentions.containsKey(allMentions.get(String.valueOf(entitycounter)))) {
									String uID = uniqueMentions.get(allMentions.get(String.valueOf(entitycounter)));
									allMentions.remove(String.valueOf(entitycounter));
									allMntStarts.put(uID, allMntStarts.get(uID)+" "+allMntStarts.get(String.valueOf(entitycounter)));
									allMntTriggers.put(uID, allMntTriggers.get(uID)+" "+allMntTriggers.get(String.valueOf(entitycounter)));
								} else {
									if(entitycounter>0) uniqueMentions.put(allMentions.get(String.valueOf(entitycounter)),String.valueOf(entitycounter));
									entitycounter++;
								}
								// Characters 2 to 5 of the tag give the type, e.g. "B-PER" gives
								// "per".
								allMentions.put(String.valueOf(entitycounter),fields[mntposition].substring(2, 5).toLowerCase()+"#"+fields[0]);
								allMntStarts.put(String.valueOf(entitycounter),fields[2]);
								if(trgposition>0 && fields.length>trgposition) {
									allMntTriggers.put(String.valueOf(entitycounter),fields[trgposition].replaceAll("<t>", ""));
								}
							} else if (fields[mntposition].startsWith("I-")) {
								if(allMentions.containsKey(String.valueOf(entitycounter))) {
									allMentions.put(String.valueOf(entitycounter), allMentions.get(String.valueOf(entitycounter))+" "+fields[0]);
								} else
									System.err.println("ERROR! Entity I- without B- ("+infile+" line:"+"line:"+linecount+")");
							}
						}
					}
					
					if(inbody) {
						// A one-character non-word token, once the body is non-empty, or an
						// "<eos>" line is written as a "# " marker; any other token is written
						// followed by a space.
						if((body.length()>0 && fields[0].length()==1 && !fields[0].matches("\\w"))
								|| line.contains("\t<eos>")){
				    		body.append("# ");
				    	} else {
				    		body.append(fields[0]).append(" ");
				    	}
				    }
				
				} else if(line.startsWith("# FIELDS:")) {
					String fields[] = line.split(ifsplit);
					// "mention" and "entity" both set mntposition, and only the first "trigger"
					// column counts.
					for(int i=0; i<fields.length;i++) {
						if(fields[i].equalsIgnoreCase("mention")) {
							mntposition = i;
						}else if(fields[i].equalsIgnoreCase("entity")) {
							mntposition = i;
						} else if(fields[i].equalsIgnoreCase("nerType")) {
							nerposition = i;
						}
						if(trgposition==0 && fields[i].equalsIgnoreCase("trigger")) {
							trgposition = i;
						}
					}
					// Body collection starts after the FIELDS header.
					if(INDEXCONTENT) inbody = true;
					
				} else if (line.matches("# TITLE: .+")) {
					// Title, subtitle and occhiello are stored only; category is indexed as one
					// untokenized term.
					Field f = new Field("title",line.replaceFirst("^.*:\\s*","").trim(),Store.YES,Index.NO,TermVector.NO);
					doc.add(f);
				} else if (line.matches("# SUBTITLE: .+")) {
					Field f = new Field("subtitle",line.replaceFirst("^.*:\\s*","").trim(),Store.YES,Index.NO,TermVector.NO);
					doc.add(f);
				} else if (line.matches("# OCCHIELLO: .+")) { 
					Field f = new Field("occhiello",line.replaceFirst("^.*:\\s*","").trim(),Store.YES,Index.NO,TermVector.NO);
					doc.add(f);
				} else if (line.matches("# CATEGORY: .+")) {
					Field f = new Field("category",line.replaceFirst("^.*:\\s*","").trim(),Store.YES,Index.NOT_ANALYZED,TermVector.NO);
					doc.add(f);
				} else if (line.startsWith("# DATE:")) {
					line = line.replaceFirst("# DATE:*\\s*","").trim();
					if(line.length()>0) {

						if(INDEXDATE) WebDateLogging.add(archive,line);
						Field f = new Field("date",line,Store.YES,Index.NOT_ANALYZED,TermVector.NO);
						doc.add(f);
						// The dtime field is the date with six zeros appended.
						f = new Field("dtime",line+"000000",Store.YES,Index.NOT_ANALYZED,TermVector.NO);
						doc.add(f);
					}
				} else if(line.startsWith("# KEYWORD")) {
					line = new String(line.getBytes("Latin1"),"UTF8");
					// The whole accumulated keyword string is split: by tags when it contains a "
					// <tag>", else by whitespace. E.g. " rome <#> stone age" gives "key#rome" and
					// "key#stone_age".
					keywords += " "+line.replaceFirst("# [^:]+:","");
					if(keywords.matches(".+ <[^>]+>.*")) {
						items = keywords.split("<[^>]+>");
					} else {
						items = keywords.split("\\s+");
					}
					for(String k:items) {
						k=k.trim().replaceAll("\\s+", "_");
						if(k.length()>0) {
							entitycounter++;
							allMntStarts.put(String.valueOf(entitycounter),"-1");
							allMentions.put(String.valueOf(entitycounter),"key#"+k);
						}
					}
				} else if(line.startsWith("# SUBJECT")) {
					items = keywords.split("\\s+");
					for(String k:items) {
						k=k.trim().replaceAll("\\s+", "_");
						if(k.length()>0) {
							entitycounter++;
							allMentions.put(String.valueOf(entitycounter),"key#"+k);
						}
					}
				} else if(line.startsWith("# LANGUAGE:")) {
					line = line.replaceFirst("# LANGUAGE:*\\s*","").trim();
					if(line.length()>0) {
						Field f = new Field("language",line,Store.YES,Index.NOT_ANALYZED,TermVector.NO);
						doc.add(f);
					}
				} else if(line.startsWith("# PART:")) {
					// E.g. url "a.txt" with "# PART: 2" becomes "a.txt-2".
					url+= "-"+line.replaceFirst("# PART:*\\s*","").trim();
				}
				prevpointer = ra.getFilePointer();
			}

			// The last document has no following header, so it is flushed here after end of file.
			if(doc.getField("position")!=null) {
				System.err.println((parsedDocs)+". ["+"line:"+linecount+", pos:"+doc.getField("position").stringValue()+"] fileid:"+fileid+", url:"+url);
				if(url != null) {
					Field f = new Field("url",url,Store.YES,Index.NOT_ANALYZED,TermVector.NO);
					doc.add(f);
				}
				if(keywords.trim().length()>0) {
					Field f = new Field("keywords",keywords.trim(),Store.YES,Index.ANALYZED,TermVector.NO);
					doc.add(f);
				}
				mentions = addMentions(doc, allMentions, uniqueMentions, allMntStarts, allMntTriggers, entitycounter);
				Field f;
				if(INDEXCONTENT && body.length()>0) {
					f = new Field("token",body.toString(),INDEXCONTENTANDSTORE,Index.ANALYZED,TermVector.NO);
					doc.add(f);
				}
				if(INDEXTOPIC && keywords.length()>0) {
					Field f1 = new Field("topics",getTopics(keywords.replaceAll("\\s*<#>", "")+mentions.replaceAll(" [\\w|/]+#", " ").replaceAll("_"," ")),
							Store.YES,Index.ANALYZED,TermVector.NO);
					doc.add(f1);
				}
				index.addDocument(doc);
				indexedDocs++;
			}
			
			ra.close();
			
		} catch (IOException e) {
		
			e.printStackTrace();
		} finally {
			if(ra!=null) 
				try {
					ra.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return indexedDocs;
	}
	
	/**
	 * Adds the document's mentions to the mentions store and to its "mentions" field, and returns
	 * them.
	 */
	private String addMentions(Document doc, HashMap<String,String> allMentions, HashMap<String,String> uniqueMentions,
			HashMap<String,String> allMntStarts, HashMap<String,String> allMntTriggers, int entitycounter) {
		// entitycounter is the id of the last mention, which parse only merges when a later B- tag
		// arrives, so it is settled here.
		String mentions = "";
		Field f;
		if (allMentions.size()>0) {
			// merge the last mention into its earlier identical mention
			if(uniqueMentions.containsKey(allMentions.get(String.valueOf(entitycounter)))) {
				String uID = uniqueMentions.get(allMentions.get(String.valueOf(entitycounter)));
				allMentions.remove(String.valueOf(entitycounter));
				allMntStarts.put(uID, allMntStarts.get(uID)+" "+allMntStarts.get(String.valueOf(entitycounter)));
				allMntTriggers.put(uID, allMntTriggers.get(uID)+" "+allMntTriggers.get(String.valueOf(entitycounter)));
			}
			try {
				Iterator iterator = allMentions.keySet().iterator();  
				while (iterator.hasNext()) { 
				    String key = iterator.next().toString(); 
					String trigger = " ";
					if(allMntTriggers.containsKey(key)) {
						// Keeps only the pieces starting "p>", without repeats. E.g. "<p>dig
						// <p>dig <p>find" builds " p>dig # p>find # ", which is passed on as " dig
						// # find".
						String[] triggers = allMntTriggers.get(key).split("\\s*<");
						for(String trigger1 : triggers) {
							if(trigger1.length()>1 && trigger1.startsWith("p>") && !trigger.contains(" "+trigger1+" ")) {
								trigger += trigger1+" # ";
							}
						}
					}
					// Strips the type prefix, e.g. "per#John Smith" gives "John Smith". A
					// manager's return value replaces it, and a null return leaves the mention
					// out.
					String normmnt = allMentions.get(key).replaceFirst("[\\w|/]+#", "");
					if(mntmng!=null) {
						normmnt = mntmng.addMention(fileid,allMntStarts.get(key),normmnt,new ReferenceType(spectypes.get(allMentions.get(key).replaceFirst("#.*$", ""))),trigger.replaceAll("p>", "").replaceAll(" # $",""));
					}
					if(normmnt != null) mentions += " "+normmnt;
				}
				// If an exception occurs in the loop, no field is added, but the mentions joined
				// so far are still returned.
				f = new Field("mentions",mentions.trim(),Store.YES,Index.NO,TermVector.NO);
				doc.add(f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mentions;
	}
	
	public String getTopics(String text) throws IOException {
		String t;
		// The string form of the detector result loses its brackets and commas and is lower-cased,
		// e.g. a result printing as "[Art, History]" gives "art history".
		t = topicdetector.getTopics(text.split(" "),2).toString().replace(", ", " ");
		return t.substring(1,t.length()-1).toLowerCase();
	}
	
}
