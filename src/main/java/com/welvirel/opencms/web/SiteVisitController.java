/*
 * Reads and raises a per-site visit counter kept in one parameter-table row keyed by the site root
 * and SITE_VISIT_COUNT. Either method inserts that row with value one when it is missing. The read
 * returns the count zero-padded to a display width, and errors are logged rather than thrown.
 */
package com.welvirel.opencms.web;

import com.welvirel.opencms.db.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;
import org.opencms.jsp.CmsJspActionElement;

public class SiteVisitController {
    private static final Logger logger = Logger.getLogger(SiteVisitController.class);
    private static final ConnectionFactory connFactory = new ConnectionFactory();
    
    public static String getSiteVisitCount(CmsJspActionElement pCms, int pDisplayLength) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        
        ResultSet rs = null;
        
        String visitCount = "";
        String fillChars = "0";
        
        // The fallback is pDisplayLength zeros, returned if the query fails; a width of 6 gives
        // "000000".
        for(int i=1; i<=pDisplayLength; i++){
            visitCount += fillChars;
        }
        try {
            String siteId = pCms.getRequestContext().getSiteRoot();
            conn = connFactory.open();
            
            // LPAD pads the stored number on the left with '0' to the display width, so 42 at
            // width 6 reads "000042"; a longer value is cut to the width.
            String sql = "select LPAD(PARAM_VAL_I ,?,?) as PARAM_VAL_I from " +
                    " WELVIREL_OPENCMS_PARAMETER where PARAM_ID = 'SITE_VISIT_COUNT' and SITE_ID=?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1,pDisplayLength);
            pstmt.setString(2,fillChars);
            pstmt.setString(3,siteId);
            
            rs = pstmt.executeQuery();
            if(rs.next()){
                 visitCount = rs.getString("PARAM_VAL_I");
            }else{
                // Insert the new row for site visit
                sql = "INSERT INTO WELVIREL_OPENCMS_PARAMETER(SITE_ID, PARAM_ID, PARAM_VAL_I) VALUES(?, 'SITE_VISIT_COUNT', 1)";
                // The select statement is closed before the variable is reused for the insert.
                pstmt.close();
                pstmt = conn.prepareStatement(sql);
                pstmt.setString(1, siteId);
                pstmt.executeUpdate();
                // This mirrors the inserted value one as text: at width 6 the zeros become
                // "000001".
                visitCount = visitCount.substring(0,pDisplayLength-1) + "1" ;
            }
        } catch (Exception lEx) {
            logger.error("取得網站瀏覽人次", lEx);
        } finally {
            // close all resources
            
            try { rs.close(); } catch (Exception e) {/* Ignore */}
            
            try { pstmt.close(); } catch (Exception e) {/* Ignore */}
            
            try { connFactory.close(); } catch (Exception e) {/* Ignore */}
        }
        return visitCount;
	        
    }
    
    public static void addSiteVisitCount(CmsJspActionElement pCms) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        
        ResultSet rs = null;
        
        try {
            String siteId = pCms.getRequestContext().getSiteRoot();
            
            conn = connFactory.open();
            
            // The increment happens inside the database, so the new value does not depend on an
            // earlier read.
            String sql = "update WELVIREL_OPENCMS_PARAMETER set PARAM_VAL_I = PARAM_VAL_I+1 where SITE_ID = ? and  PARAM_ID = 'SITE_VISIT_COUNT'";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1,siteId);
            int rowCount=pstmt.executeUpdate();
            
            // Zero updated rows means the site has no counter yet, so the first visit stores one.
            if(rowCount==0){
                // Insert the new row for site visit
                sql = "INSERT INTO WELVIREL_OPENCMS_PARAMETER(SITE_ID, PARAM_ID, PARAM_VAL_I) VALUES(?, 'SITE_VISIT_COUNT', 1)";
                pstmt.close();
                pstmt = conn.prepareStatement(sql);
                pstmt.setString(1, siteId);
                pstmt.executeUpdate();
            }
            
        } catch (Exception lEx) {
            logger.error("增加網站瀏覽人次", lEx);
        } finally {
            // close all resources
            
            try { rs.close(); } catch (Exception e) {/* Ignore */}
            
            // Closes are separated so one failure does not stop the connection from being
            // released.
            try { pstmt.close(); } catch (Exception e) {/* Ignore */}
            
            try { connFactory.close(); } catch (Exception e) {/* Ignore */}
        }
    }
}
