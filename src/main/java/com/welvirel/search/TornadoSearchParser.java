/*
 * Queries an external HTTP search service by building GET URLs from the configured host and
 * optional port, fetching them through URLConnectionReader.getContent and returning the reply. The
 * two search methods return the raw reply text, or null on any exception; the three word-list
 * methods split a comma-separated reply into an array and return an empty one on failure. Text
 * parameters are URL-encoded as UTF-8, while the index name and the numeric paging values are
 * appended as they are.
 */
package com.welvirel.search;

import com.welvirel.net.URLConnectionReader;

import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

public class TornadoSearchParser {

	private static final Logger logger = Logger.getLogger(TornadoSearchParser.class);
	/**
	 * A null or empty port leaves the port out of the base URL.
	 */
	private String tornadoServer = null;
	private String tornadoPort = null;
	/**
	 * Values sent as the SO parameter: "1" for descending, "0" for ascending.
	 */
	public static String SORT_DESC = "1";
	public static String SORT_ASC = "0";
	
	/**
	 * Sort field names sent as the SF parameter after URL encoding; for example "$FILEDATE" is
	 * sent as "%24FILEDATE".
	 */
	public static String SORT_COLUMN_DEFAULT = "(1)";
	public static String SORT_COLUMN_FILE_PATH = "$FILEPATH";
	public static String SORT_COLUMN_FILE_NAME = "$FILENAME";
	public static String SORT_COLUMN_FILE_DATE = "$FILEDATE";
	public static String SORT_COLUMN_FILE_TYPE = "$FILETYPE";
	public static String SORT_COLUMN_CATEGORY = "$CATEGORY";
	public static String SORT_COLUMN_AUTHOR = "$Author";
	public static String SORT_COLUMN_FILE_SIZE = "$FILESIZE";
	
	
	public TornadoSearchParser(String server, String port)
	{
		this.tornadoServer = server;
		this.tornadoPort = port;
	}
	
	public String getTornadoSearchBase()
	{
		String tornadoBase = "http://" + tornadoServer;
		if(tornadoPort != null && tornadoPort.length() > 0)
		{
			tornadoBase = tornadoBase + ":" + tornadoPort;
		}
		
		return tornadoBase;
	}
	
	public String getSearchResult(String srcIndex, String keyword, int pageSize, int pageIndex, String sortColumn, boolean sortDesc)
	{
		
		try
		{
			String sortDescStr = sortDesc ? SORT_DESC : SORT_ASC;
			// sortColumn and keyword must be non-null: URLEncoder.encode throws
			// NullPointerException on null, and the catch below turns that into a null result.
			String encodeSortColumn = URLEncoder.encode(sortColumn, "UTF-8");
			String encodeKeyword = URLEncoder.encode(keyword, "UTF-8");
			// srcIndex is appended unencoded, so it must already be URL-safe; pageIndex is passed
			// as given, for example 1 for the first page in main.
			String searchUrl = getTornadoSearchBase() + "/TS50Search/WelvirelSearchResult.asp?ST=basic&S_LOCALE=Wording_TW&KW=" + 
					encodeKeyword + "&DBL=" + srcIndex + 
					"&PR=" + pageSize + "&PIDX=" + pageIndex + "&SO=" + sortDescStr + "&SF=" + encodeSortColumn;
			
			System.out.println(searchUrl);
			return URLConnectionReader.getContent(new URL(searchUrl));
		}
		catch(Exception e)
		{
			logger.error(e);
			
			return null;
		}
	}
	
	public String getAdvancedSearchResult(String srcIndex, 
			String keyword, 
			String title, 
			String fileName, 
			String author, 
			String filePath, 
			String fileSize, 
			String fileType,
			String startDate,
			String endDate,
			int pageSize, 
			int pageIndex, 
			String sortColumn, 
			boolean sortDesc)
	{
		
		try
		{
			String sortDescStr = sortDesc ? SORT_DESC : SORT_ASC;
			String encodeSortColumn = URLEncoder.encode(sortColumn, "UTF-8");
			// Null text filters become empty parameters instead of failing, unlike sortColumn,
			// which is always encoded.
			String encodeKeyword = keyword == null ? "" : URLEncoder.encode(keyword, "UTF-8");
			String encodeTitle = title == null ? "" : URLEncoder.encode(title, "UTF-8");
			String encodeFileName = fileName == null ? "" : URLEncoder.encode(fileName, "UTF-8");
			String encodeAuthor = author == null ? "" : URLEncoder.encode(author, "UTF-8");
			String encodeFilePath = filePath == null ? "" : URLEncoder.encode(filePath, "UTF-8");
			// A null size falls back to a preset range that is already percent-encoded, so it does
			// not go through the encoder again.
			String encodeFileSize = fileSize == null ? "0%7E99999999999" : URLEncoder.encode(fileSize, "UTF-8");
			String encodeFileType = fileType == null ? "" : URLEncoder.encode(fileType, "UTF-8");
			String encodeStartDate = startDate == null ? "" : URLEncoder.encode(startDate, "UTF-8");
			String encodeEndDate = endDate == null ? "" : URLEncoder.encode(endDate, "UTF-8");
			
			// Unlike the basic search, the index is sent as DB, and fixed SBV and FU parameters
			// are included.
			String searchUrl = getTornadoSearchBase() + 
					"/TS50Search/WelvirelSearchResult.asp?ST=advance&S_LOCALE=Wording_TW" + 
					"&SBV=&KW=" + encodeKeyword + 
					"&TT=" + encodeTitle + 
					"&FN=" + encodeFileName + 
					"&AU=" + encodeAuthor +
					"&FP=" + encodeFilePath + 
					"&FZ=" + encodeFileSize + 
					"&EXT=" + encodeFileType + 
					"&DTB=" + encodeStartDate + 
					"&DTE=" + encodeEndDate + 
					"&FU=FU" + 
					"&DB=" + srcIndex + 
					"&PR=" + pageSize + 
					"&PIDX=" + pageIndex + 
					"&SO=" + sortDescStr + 
					"&SF=" + encodeSortColumn;
			
			System.out.println(searchUrl);
			return URLConnectionReader.getContent(new URL(searchUrl));
		}
		catch(Exception e)
		{
			logger.error(e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The reply, without the line break that the reader ends it with, is split on commas. An
	 * empty reply or any failure gives an empty array, never null.
	 */
	public String[] getRelatedWord(String keyword)
	{
		String[] relatedWord = new String[0];
		try
		{
			String encodeKeyword = URLEncoder.encode(keyword, "UTF-8");
			String relatedUrl = this.getTornadoSearchBase() + "/TS50Search/TSRelTerm.asp?KW=" + encodeKeyword + "&LanCvrt=false";			
			String content = URLConnectionReader.getContent(new URL(relatedUrl));
			if (content != null && content.trim().length() != 0)
			{
				relatedWord = content.trim().split(",");
			}
		}
		catch (Exception e)
		{
			logger.error(e);						
		}
		
		return relatedWord;
	}
	
	/**
	 * Same request-and-split logic as getRelatedWord, against the homonym endpoint; a reply of
	 * "a,b" yields ["a", "b"], and any failure gives an empty array.
	 */
	public String[] getHomonymWord(String keyword)
	{
		String[] homonymWord = new String[0];
		try
		{
			String encodeKeyword = URLEncoder.encode(keyword, "UTF-8");
			String homonymUrl = this.getTornadoSearchBase() + "/TS50Search/TSHomoTerm.asp?KW=" + encodeKeyword + "&LanCvrt=false";			
			String content = URLConnectionReader.getContent(new URL(homonymUrl));
			if (content != null && content.trim().length() != 0)
			{
				homonymWord = content.trim().split(",");
			}
		}
		catch (Exception e)
		{
			logger.error(e);						
		}
		
		return homonymWord;
	}
	
	
	/**
	 * Works like getHomonymWord for synonyms, except that failures are printed to standard error
	 * rather than logged.
	 */
	public String[] getSynonymWord(String keyword)
	{
		String[] synonymWord = new String[0];
		try
		{
			String encodeKeyword = URLEncoder.encode(keyword, "UTF-8");
			String synonymUrl = this.getTornadoSearchBase() + "/TS50Search/TSSynonymTerm.asp?KW=" + encodeKeyword + "&LanCvrt=false";			
			String content = URLConnectionReader.getContent(new URL(synonymUrl));
			if (content != null && content.trim().length() != 0)
			{
				synonymWord = content.trim().split(",");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return synonymWord;
	}
	
	/**
	 * Fetches related words and one page of 20 basic results for a sample keyword, sorted by file
	 * date descending, and prints them. The server and port may be given as arguments.
	 */
	public static void main(String[] args)
	{
		// The two defaults are replaced only when at least two arguments are given; a single
		// argument is ignored.
		TornadoSearchParser parser = new TornadoSearchParser(args.length > 1 ? args[0] : "203.0.113.10", args.length > 1 ? args[1] : "8081");
		String keyword = "索引";
		try
		{
			String[] relatedWord = parser.getRelatedWord(keyword);
			if(relatedWord != null)
			{
				for(int i = 0; i < relatedWord.length; i++)
				{
					System.out.println(relatedWord[i]);
				}
			}
			// Requests page 1 of the "nmtl_almanac" index, 20 per page, newest file date first; a
			// printed null means the request failed.
			System.out.println(parser.getSearchResult("nmtl_almanac", keyword, 20, 1, TornadoSearchParser.SORT_COLUMN_FILE_DATE, true));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
