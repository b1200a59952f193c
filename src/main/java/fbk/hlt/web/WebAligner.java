package fbk.hlt.web;

import fbk.hlt.utility.archive.CatalogOfGzippedTexts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Performs the alignment of the URLs of a list of web collections stored in XML format.
 * One output XML file is created for each of the web collection in input.
 * Use parameter "-v" to show statistics and the number of aligned document x input collection
 * Use parameter "-e" to save aligned components to disk in XML format
 *
 */
public class WebAligner {
	// verbose mode
	static boolean VERBOSE=false;
	// export dir
	static String EXPORTDIR=null;
	// input file with aligned urls
	static String INPUTALIGNEDFILE=null;
	// warn user that program was interrupted by Ctrl-C
	private static boolean keepC_on=false;
	/**
	 * Shutdown hook: flushes both streams and reports an interrupted run unless main has reached
	 * its finally block and set keepC_on.
	 */
	private static class RunWhenShuttingDown extends Thread {
		@Override
		public void run() {
			System.out.flush();
			System.err.flush();
			if(!keepC_on) System.err.println("\n\n## Ctrl-C caught by user! Shutting down...\n");
		}
	}

	private static boolean DEBUG=false;
	private static boolean PRINTALIGNEDURLS=false;
	/**
	 * Maps a link, image or id string to a space-prefixed list of "fileIndex#offset" document ids,
	 * or to "0" once two documents of the same collection share it, which makes the entry useless
	 * for alignment.
	 */
	private static HashMap<String, String> images=new HashMap<String, String>();

	private static void Usage() {
		System.err.println("Usage: java -cp \"./lib/webdownload.jar\" fbk.hlt.web.WebAligner [-v] [-e DIR] [<FILE.xml>]+");
		System.exit(0);
	}

	/**
	 * Returns 1 when the link was recorded and 0 when it is, or has just become, ambiguous.
	 * Example: "a.jpg" in file 0 at offset 99 stores " 0#99"; in file 1 at offset 40 it becomes "
	 * 0#99 1#40"; a later hit in file 0 matches " 0#" and turns the entry into "0".
	 */
	private static int addLink(String link, int filepos, long fileoffset){
		String urlsWithImg = images.get(link);
		if(urlsWithImg==null){
			images.put(link, " "+filepos+"#"+fileoffset);
		}else if(urlsWithImg.equalsIgnoreCase("0")){
			return 0;
		}else if(urlsWithImg.matches(".* "+filepos+"#.+")){
			images.put(link, "0");
			return 0;
		}else{
			images.put(link, urlsWithImg+" "+filepos+"#"+fileoffset);
		}
		return 1;
	}

	public static void main(String[] args) {
		Runtime.getRuntime().addShutdownHook(new RunWhenShuttingDown());
		try{
			HashMap<String, String> urls = new HashMap<String, String>();
			int notfound = 0;
			int foundall=0;
			RandomAccessFile filereader;
			CatalogOfGzippedTexts cgt = null;
			// Holds per-input URL counts in the same order as filelist, read back for the verbose
			// report.
			List urlsNum = new ArrayList();

			if(args.length>0){
				ArrayList<File> filelist = new ArrayList<File>();
				ArrayList<RandomAccessFile> raflist = new ArrayList<RandomAccessFile>();
				File file;
				String filecgt="", line="", url="";

				for(int f=0; f<args.length; f++){
					if(args[f].equalsIgnoreCase("-v")){				// verbose mode
						VERBOSE=true;
						PRINTALIGNEDURLS=true;
					}else if(args[f].equalsIgnoreCase("-i")){		// input aligned file
						// -i consumes the next argument only if it names an existing file;
						// otherwise the program exits.
						File filein = new File(args[(f+1)]);
						if(filein.exists()){
							INPUTALIGNEDFILE=args[(++f)];
						}else{
							System.err.println("# ERROR! File not found (check -i option usage): "+filein);
							System.exit(0);
						}
					}else if(args[f].equalsIgnoreCase("-e")){		// export dir
						EXPORTDIR=args[(++f)];
						File edir = new File(EXPORTDIR);
						if (!edir.exists()) {
							edir.mkdirs();
						}else if (!edir.isDirectory()) {
							System.err.println("ERROR! Export DIR exists but it is not a directory.");
							// break leaves the argument loop, so arguments after this one are not
							// loaded.
							break;
						}
					}else{											// file to import
						System.err.print("# "+args[f]);
						file = new File(args[f]);
						if(!file.exists()){
							System.err.println(" ...NOT FOUND!");
						}else{
							System.err.print(" ...LOADING");
							filelist.add(file);
							filereader = new RandomAccessFile(file, "r");
							raflist.add(filereader);
							// Index of this collection in filelist and raflist, used as the prefix
							// of every document id it produces.
							int filepos = filelist.size()-1;
							int urlcounter = 0;
							int doubleimages = 0;
							long fileoffset = 0;
							// readLine maps each byte to one char, so getBytes("Latin1") below
							// restores the raw bytes before they are decoded as UTF-8.
							while(((line=filereader.readLine())!=null)){
								if(line.contains("<xml")){
									if(line.contains(" archive")){
										// Takes the value of the archive attribute; the catalog is
										// opened only when that path exists.
										filecgt = new String(line.getBytes("Latin1"), "UTF8").replaceFirst(".* archive=\"([^\"]*)\".*", "$1");
										if(filecgt.length()>0){
											File cgtfile = new File(filecgt);
											if(cgtfile.exists()){
												cgt = new CatalogOfGzippedTexts(filecgt, "r");
											}
										}
									}
								}else if(line.contains("<file")){
									fileoffset = filereader.getFilePointer() - line.length() - 1;
								}else if(line.contains("<url>")){
									line = new String(line.getBytes("Latin1"), "UTF8");
									urlcounter++;
									url = line.trim().replaceAll("</*url>", "").replaceAll("&amp;", "&");
									// A URL that appears again in a later document is overwritten
									// with that document's id.
									urls.put(url, filepos+"#"+fileoffset);

									// Links in the archived page text and in its img elements are
									// indexed the same way as image entries.
									if(cgt!=null){
										List<String> hrefs = HtmlFile.getLinks(cgt.getEncodedText(url));
										for(String link : hrefs){
											if(addLink(link, filepos, fileoffset)==0)
												doubleimages++;
										}
										hrefs = HtmlFile.getLinks(HtmlFile.getElement(cgt.getEncodedText(url), "img"));
										for(String link : hrefs){
											if(addLink(link, filepos, fileoffset)==0)
												doubleimages++;
										}
									}
								}else if(line.contains("<image>")||line.contains("id>")||line.contains("<videourl>")){
									// When alignments come from -i, image, id and video entries
									// are not indexed.
									if(INPUTALIGNEDFILE!=null) continue;
									line = new String(line.getBytes("Latin1"), "UTF8");
									line = line.substring(0, line.lastIndexOf("</"));
									line = line.substring(line.indexOf(">")+1);
									line = line.trim().replaceAll("&amp;", "&");
									if(addLink(line, filepos, fileoffset)==0)
										doubleimages++;
								}
							}
							// Closing and clearing the catalog per input keeps a collection
							// without an archive from reading the previous one.
							if(cgt!=null){
								cgt.close();
								cgt=null;
							}
							urlsNum.add(urlcounter);
							System.err.println(" "+urlcounter+" urls"+" ("+doubleimages+" useless links)");
						}
					}
				}

				// Without an export directory the aligned URLs are always printed.
				if(EXPORTDIR==null) PRINTALIGNEDURLS=true;

				HashMap clusters = new HashMap();
				String[] linksIn;
				String[] clusterIn;
				String hrefs = "";
				// clusteredUrls maps a document id to its cluster key, or to "0" once it belongs
				// to a broken cluster; clusters maps a key to a string like " a b " whose
				// surrounding spaces let contains(" id ") test membership.
				HashMap clusteredUrls = new HashMap<String, String>();
				int clusterId = 0, alignForAll=0;

				if(INPUTALIGNEDFILE==null){
					for(int f = 0; f<raflist.size(); f++){
						filereader=raflist.get(f);
						// The second pass rereads each input from the start through the
						// RandomAccessFile left open by the first pass.
						filereader.seek(0);

						while((line=filereader.readLine())!=null){
							if(line.contains("<xml archive")){
								filecgt = new String(line.getBytes("Latin1"), "UTF8").replaceFirst(".* archive=\"([^\"]*)\".*", "$1");
								if(filecgt.length()>0){
									File cgtfile = new File(filecgt);
									if(cgtfile.exists())
										cgt = new CatalogOfGzippedTexts(filecgt, "r");
								}
							}else if(line.contains("</file>")){
								clusterId++;
								String prevId=null;
								String currClusterId = null;
								String cluster=" ";
								if(hrefs.length()>0){
									hrefs = hrefs.trim();
									clusterId++;

									// Did this doc link to a previously visited URL (but not in file f)?
									linksIn=hrefs.split("\\s+");
									// Only the first id already clustered decides: a real key
									// joins this document to that cluster, while "0" marks the
									// whole group as conflicting.
									for(int l=0; l<linksIn.length; l++){
										currClusterId  = (String) clusteredUrls.get(linksIn[l]);
										if(currClusterId==null){
											continue;
										}else{
											if(prevId==null && !currClusterId.equals("0")){
												prevId=currClusterId;
											}else if(currClusterId.equals("0") || prevId.equalsIgnoreCase(currClusterId)){
												// probable alignment of 3 files : error!
												if(DEBUG)
													System.err.println("Error! No cluster id propagation: "+prevId+"!="+currClusterId+" "+hrefs);
												prevId="0";
											}
											break;
										}
									}

									// currClusterId == null -> no link with previous files in the cluster
									if(prevId==null){
										prevId=String.valueOf(clusterId);
									}else{
										if(clusters.containsKey(prevId))
											cluster=(String)clusters.get(prevId);
									}

									// no error. Expand cluster
									if(!prevId.equals("0")){
										for(int l=0; l<linksIn.length; l++){
											//  is the link already in? skip to next link
											if(linksIn[l].length()<=0 || cluster.contains(" "+linksIn[l]+" ")) continue;

											//  does the cluster already hold a document of the same file?
											if(!linksIn[l].contains("#") || cluster.contains(" "+linksIn[l].substring(0, linksIn[l].indexOf("#")))){
												// error!  this link cant be added
												if(DEBUG)
													System.err.println("Error! "+linksIn[l]+" => "+cluster);
												cluster=cluster.trim();
												clusterIn=cluster.split(" ");
												for(int i=0; i<clusterIn.length; i++) clusteredUrls.put(clusterIn[i], "0");
												clusters.remove(prevId);
												cluster="";
												break;
											}

											// add link
											clusteredUrls.put(linksIn[l], prevId);
											cluster+=linksIn[l]+" ";
										}
									}

									// error in links propagation: cluster is empty or it is pointing to a error cluster
									if(cluster.length()<1 || prevId.equals("0")){
										// remove the cluster which linked to previous error cluster
										for(int i=0; i<linksIn.length; i++){
											// After a conflict every id in this document's group
											// is marked "0", so later documents linking to them
											// are rejected as well.
											clusteredUrls.put(linksIn[i], "0");
											currClusterId  =(String) clusteredUrls.get(linksIn[i]);
											if(currClusterId!=null && !currClusterId.equals("0")){
												cluster=(String)clusters.get(currClusterId);
												clusterIn=cluster.split(" ");
												for(int l=0; l<clusterIn.length; l++) clusteredUrls.put(clusterIn[l], "0");
												clusters.remove(currClusterId);
											}
										}
										cluster="";
									}

									// Only a cluster holding at least one id beyond its leading
									// space is stored.
									if(cluster.length()>1)
										clusters.put(prevId, cluster);
								}
								// hrefs is reset so the next document starts collecting from
								// empty.
								hrefs = "";
							}else if(line.contains("<url>")){
								line = new String(line.getBytes("Latin1"), "UTF8");
								url = line.trim().replaceAll("</*url>", "").replaceAll("&amp;", "&");
								// hrefs begins with this document's own id from the first pass.
								hrefs = urls.get(url);
								if(cgt!=null){
									List<String> pageLinks = HtmlFile.getLinks(cgt.getEncodedText(url));
									for(String link : pageLinks){
										line = images.get(link);
										if(line!=null && !line.equals("0")) hrefs+=" "+line;
									}
									pageLinks = HtmlFile.getLinks(HtmlFile.getElement(cgt.getEncodedText(url), "img"));
									for(String link : pageLinks){
										line = images.get(link);
										if(line!=null && !line.equals("0")) hrefs+=" "+line;
									}
								}
							}else if(line.contains("<link")){
								line = new String(line.getBytes("Latin1"), "UTF8");
								line = line.substring(0, line.lastIndexOf("</"));
								line = line.substring(line.indexOf(">")+1);
								line = line.trim().replaceAll("&amp;", "&");
								if(urls.containsKey(line)){
									// <link> targets count only when they are URLs of indexed
									// documents, added as those documents' ids.
									hrefs+=" "+urls.get(line);
								}
							}else if(line.contains("<image>")||line.contains("id>")||line.contains("<videourl>")){
								line = new String(line.getBytes("Latin1"), "UTF8");
								line = line.substring(0, line.lastIndexOf("</"));
								line = line.substring(line.indexOf(">")+1);
								line = line.trim().replaceAll("&amp;", "&");
								// An image entry contributes every document sharing it, unless the
								// entry is the ambiguous "0".
								line = images.get(line);
								if(line!=null && !line.equals("0")) hrefs+=" "+line;
							}
						}
						if(cgt!=null){
							cgt.close();
							cgt=null;
						}
					}
				}else{
					BufferedReader alignedreader = new BufferedReader(new InputStreamReader(new FileInputStream(INPUTALIGNEDFILE), "UTF8"));
					String turl;
					String[] iurl;
					// Each line lists tab-separated URLs; those found in the inputs form one
					// cluster keyed by line count, and unknown URLs are dropped.
					while((line=alignedreader.readLine())!=null){
						clusterId++;
						iurl = line.split("\t");
						turl = "";
						for(int i=0; i<iurl.length; i++){
							url = iurl[i].trim().replaceAll("&amp;", "&");
							if(urls.get(url)!=null)
								turl+=" "+urls.get(url);
						}
						if(turl.length()>0)
							clusters.put(String.valueOf(clusterId), turl.trim());
					}
					alignedreader.close();
				}


				OutputStreamWriter[] outStreams = new OutputStreamWriter[filelist.size()];
				String filenameLine="";
				for(int c=0; c<filelist.size(); c++){
					if(c>0) filenameLine+="\t";
					filenameLine+=filelist.get(c).getName();
					if(EXPORTDIR!=null){
						File fileout = new File(EXPORTDIR, filelist.get(c).getName());
						// One UTF-8 output per input, with the same file name, inside the export
						// directory.
						outStreams[c] = new OutputStreamWriter(new FileOutputStream(fileout), "UTF8");
						outStreams[c].write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xml>\n");
						if(VERBOSE) System.err.println("# "+fileout.getCanonicalPath()+" ...EXPORTING");
					}
				}
				if(PRINTALIGNEDURLS) System.out.println(filenameLine);
				Iterator iter = clusters.keySet().iterator();
				while(iter.hasNext()){
					line = (String)iter.next();
					// Clusters holding a single id are skipped.
					if(!((String)clusters.get(line)).matches(".+ .+")) continue;
					line = (String)clusters.get(line);
					line = line.trim();
					String[] docIds = line.split(" ");
					// Only clusters whose id count equals the number of inputs are output; each
					// id's prefix selects the output stream and URL column. Example: "1#40 0#99"
					// with two inputs writes file 0's element from offset 99 to stream 0 and puts
					// its URL in column 0.
					if(docIds.length==filelist.size()){
						int fileidx=0;
						long filepos=0;
						String[] orderedURLs=new String[docIds.length];
						for(int a=0; a<docIds.length; a++){
							fileidx = Integer.parseInt(docIds[a].substring(0, docIds[a].indexOf("#")));
							filepos = Long.parseLong(docIds[a].replaceFirst("^.+#", ""));
							if(EXPORTDIR!=null){
								outStreams[fileidx].write(getFileFromXML(raflist.get(fileidx), filepos));
							}
							orderedURLs[fileidx]=getURLFromXML(raflist.get(fileidx), filepos);
						}
						if(PRINTALIGNEDURLS){
							for(int a=0; a<orderedURLs.length; a++){
								if(a>0) System.out.print("\t");
								System.out.print(orderedURLs[a]);
							}
							System.out.println();
						}
						alignForAll++;
					}
					if(DEBUG){
						if(Integer.parseInt(docIds[0].replaceAll("\\d+#", ""))>Integer.parseInt(docIds[1].replaceAll("\\d+#", ""))){
							System.err.println("# "+docIds[1].replaceAll("\\d+#", "")+" "+docIds[0].replaceAll("\\d+#", "")+" "+urls.get(docIds[1])+" "+urls.get(docIds[0]));
						}else{
							System.err.println("# "+docIds[0].replaceAll("\\d+#", "")+" "+docIds[1].replaceAll("\\d+#", "")+" "+urls.get(docIds[0])+" "+urls.get(docIds[1]));
						}
					}
				}

				if(EXPORTDIR!=null)
					for(int c=0; c<outStreams.length; c++){
						// The closing tag is written once all clusters have been exported.
						outStreams[c].write("</xml>\n");
						outStreams[c].close();
					}

				if(VERBOSE){
					System.err.println("\n# Found URLs: \t"+urls.size());
					for(int c=0; c<filelist.size(); c++){
						System.err.println("# "+filelist.get(c)+" URLs: "+urlsNum.get(c));
					}

					System.err.println("# Probable alignments: "+clusters.size());
				}
				// alignForAll counts only the clusters that were output.
				System.err.println("# Completed alignments ("+filelist.size()+" files): "+alignForAll);
			}else{
				Usage();
			}
		}catch(Exception e){
			// Any exception ends the run with its message and stack trace; finally then sets
			// keepC_on so the shutdown hook stays silent.
			System.err.println(" ...ERROR ("+e.getMessage()+")");
			e.printStackTrace();
		}finally{
			keepC_on=true;
		}
	}

	private static String getFileFromXML(RandomAccessFile file, long position){
		String line;
		StringBuffer fileEl=new StringBuffer();
		try{
			file.seek(position);
			while((line=file.readLine())!=null){
				line = new String(line.getBytes("Latin1"), "UTF8");
				fileEl.append(line+"\n");
				if(line.contains("</file>")) break;
			}
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return fileEl.toString();
	}

	/**
	 * Returns the trimmed text of the first line at or after position that contains "</url>", with
	 * url tags removed, or "" if no such line follows.
	 */
	private static String getURLFromXML(RandomAccessFile file, long position){
		String line;
		String url="";
		try{
			file.seek(position);
			while((line=file.readLine())!=null){
				if(line.contains("</url>")){
					line = new String(line.getBytes("Latin1"), "UTF8");
					url = line.replaceAll("</*url>", "");
					break;
				}
			}
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return url.trim();
	}

}
