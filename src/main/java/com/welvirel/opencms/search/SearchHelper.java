/*
 * Static helpers for a Lucene search page: they build sort orders, split a keyword into
 * overlapping two-character pieces for fuzzy matching, wrap matched terms in highlight spans, and
 * cut a short excerpt around a matched term. The split pieces can serve as the term array for the
 * highlight and excerpt methods.
 */
package com.welvirel.opencms.search;

import java.util.ArrayList;

import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.opencms.i18n.CmsEncoder;

public class SearchHelper {
	
	/**
	 * Sorts on the relevance score; desc is passed as the reverse flag.
	 */
	public static Sort getScopeSort(boolean desc) {
		return new Sort(new SortField[] { new SortField(SortField.FIELD_SCORE
				.getField(), SortField.FIELD_SCORE.getType(), desc) });
	}
	
	/**
	 * String values of the field are ordered by ChineseSortComparator, not by the default string
	 * order.
	 */
	public static Sort getStringSort(String fieldName, boolean desc) {		
		return new Sort(new SortField[] { new SortField(fieldName,
                new ChineseSortComparator(),desc) });
	}
	
	public static Sort getIntSort(String fieldName, boolean desc) {
		return new Sort(new SortField[] { new SortField(fieldName,
                SortField.INT, desc) });
	}
	
    /**
     * 模糊查询字符串分割
     */
	public static String[] splitBlurredKeyword(String keyword){
    	// A keyword of length n above two gives n-1 overlapping pairs, so "abcd" gives "ab", "bc"
    	// and "cd"; each pair is also printed to standard output.
    	ArrayList al = new ArrayList();
    	if(keyword != null && keyword.length() > 2){
    		for(int i=0; i < keyword.length()-1;i++){
    			System.out.println(keyword.substring(i,i+2));
    			al.add(keyword.substring(i,i+2));
    		}
    		return (String[])al.toArray(new String[0]);//ArrayList 转化为String[]
    	}
    	// Returns null for a null keyword or one of two characters or fewer.
		return null;
    }
	
	public static void main(String[] args) {
		SearchHelper.splitBlurredKeyword("文學研");
	}
	
    /**
     * 将查询内容标记
     */
    public static String markKeyword(String content, String[] queryStrs, String styleClass) {
        // Every occurrence of each non-empty term is wrapped in a span of the given class with the
        // term XML-escaped inside, applying the terms in array order.
        if(content != null && content.length() > 0){
            for(int i = 0; i < queryStrs.length; i++){
                if(queryStrs[i] != null && queryStrs[i].length()!= 0){
                    content = content.replace(queryStrs[i],  "<span class='" + styleClass + "'>" + CmsEncoder.escapeXml(queryStrs[i]) + "</span>");
                }
            }
        }
        return content;
    }
    
    /**
     * The first non-empty term that is found decides the result: it is searched from index 200,
     * then from the start, and up to 100 characters starting at the match are returned. For 150
     * characters with a match at 120, endIdx 220 is cut to 150.
     */
    public static String substringExcerpt(String content, String[] queryStrs) {
        if(content != null && content.length() > 0){
            int length = content.length();
            int idx = 0;
            for(int i = 0; i < queryStrs.length; i++){
                if(queryStrs[i] != null && queryStrs[i].length()!= 0){
                    if((idx = content.indexOf(queryStrs[i], 200)) == -1) {
                        idx = content.indexOf(queryStrs[i]); 
                    }
                    if (idx != -1){
                        int endIdx = idx + 100; 
                        if(endIdx > length){
                            endIdx = content.length();
                        }
                        return content.substring(idx, endIdx);
                    }
                }
            }
            // With no match, the first 200 characters are returned.
            return (content.length() > 200) ? content.substring(0, 200) : content; 
        }
        return content;
        
    }
    
    
}
