package main;

import java.io.File;
import java.util.Map;

/**
 * Saves a YouTube video as DIR/NAME.mp4 through YouTubeVideo, which reads the watch page and
 * downloads its stream: the format number (itag) picks the stream.
 */
public class YoutubeDownloader {

	/**
	 * @param url YouTube url or id
	 * @param format format number (itag) of the stream, e.g. 18 (mp4, 360p)
	 * @param encoding not used: the page is read as YouTubeVideo reads it
	 * @param userAgent not used: YouTubeVideo's crawler sends its own
	 * @return the saved file, or null when the page gave no stream
	 */
	public File download(String url, int format, String encoding, String userAgent, File dir, String name) {
		YouTubeVideo.getCommandLineOptions(new String[] {"-O", dir.getPath()});
		YouTubeVideo.itag = format;
		Map metaData = new YouTubeVideo().getvideo(url, dir.getPath());
		YouTubeVideo.itag = null;
		File video = new File(dir, name + ".mp4");
		if (metaData.get("videopath") == null || !new File(dir, (String) metaData.get("videopath")).renameTo(video))
			return null;
		return video;
	}
}
