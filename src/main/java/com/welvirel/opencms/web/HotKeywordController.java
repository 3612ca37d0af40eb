/*
 * Keeps per-site search keyword counts in a table named after the site. Each non-empty term either
 * has its count raised by one or gets a new row with count one. The table prefix is the last
 * segment of the request's site root, cached on the instance after the first lookup.
 */
package com.welvirel.opencms.web;

import com.welvirel.opencms.db.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;
import org.opencms.jsp.CmsJspActionElement;

public class HotKeywordController {
    private static final Logger logger = Logger.getLogger(HotKeywordController.class);
    private static final ConnectionFactory connFactory = new ConnectionFactory();
    
    private String webSiteName = null;
    
    public String getWebSiteName(CmsJspActionElement pCms) {
        
        // Once set, the cached name is returned even when a later call passes a different site;
        // "/sites/default" gives "DEFAULT".
        if(webSiteName == null){
            String siteId = pCms.getRequestContext().getSiteRoot();
            webSiteName = siteId.substring(siteId.lastIndexOf("/")+1).toUpperCase();
        }
        return webSiteName;
    }
    
    public void insertHotKeyword(CmsJspActionElement pCms, String[] queryStr) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        PreparedStatement updateStmt = null;
        PreparedStatement insertStmt = null;

        ResultSet rs = null;
        
        try {
        	conn = connFactory.open();
        	// The site name becomes part of the table name, so a site root "/sites/abc" addresses
        	// ABC_HOT_KEYWORDS.
        	pstmt = conn.prepareStatement("SELECT KEYWORD , SEARCH_COUNT FROM  "+getWebSiteName(pCms)+"_HOT_KEYWORDS where KEYWORD = ?");
            updateStmt = conn.prepareStatement("UPDATE "+ getWebSiteName(pCms) +"_HOT_KEYWORDS set SEARCH_COUNT = SEARCH_COUNT+1 where KEYWORD=?");
            insertStmt = conn.prepareStatement("INSERT "+ getWebSiteName(pCms) +"_HOT_KEYWORDS (KEYWORD , SEARCH_COUNT) values(?,1)");

            // The three statements are prepared once and reused for every term. A term that
            // repeats in the array is counted once per occurrence, so ["x","x"] on an empty table
            // inserts x and then updates it to 2.
            for(int i=0;i<queryStr.length;i++){
                  if(queryStr[i] != null && queryStr[i].length()!= 0){
                      pstmt.setString(1,queryStr[i]);
                      rs = pstmt.executeQuery();
                      if(rs.next()){
                        updateStmt.setString(1,queryStr[i]);
                        updateStmt.executeUpdate();
                        
                      }else{	
                        insertStmt.setString(1,queryStr[i]);
                        insertStmt.executeUpdate();
                      }
                  }
            }

        } catch (Exception ex) {
            // A failure ends the loop for the remaining terms and is printed, not rethrown.
            ex.printStackTrace();
        } finally {
            // close all resources
            try { rs.close(); } catch (Exception e) {/* Ignore */}
            // Each close sits in its own try so a null or failing resource does not skip the later
            // closes.
            try { pstmt.close(); } catch (Exception e) {/* Ignore */}

            try { updateStmt.close(); } catch (Exception e){/* Ignore */}

            try { insertStmt.close(); } catch (Exception e){/*Ignore*/ }

            try { connFactory.close(); } catch (Exception e) {/* Ignore */}
        }   
    }
}
