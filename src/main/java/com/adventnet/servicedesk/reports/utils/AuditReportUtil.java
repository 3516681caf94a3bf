/*
 * Builds audit-history reports with JasperReports: it loads a saved report's settings from the
 * database, rewrites the stored main query and sub-queries, compiles a report design, fills it
 * over a read-only connection and exports it to an in-memory stream. Report settings such as
 * title, folder, date filter and history query id are not kept in fields. They are stored as
 * ReportUtil user report properties under keys prefixed with the user id, so fetchAllData or the
 * setters must run before generateReport reads them through the getters. generateReport rewrites
 * each query in a fixed order: localized labels, database dialect, site restrictions, audit-token
 * filter and then date range.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.utils.CompiledReportCache;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRVirtualizationHelper;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.export.Exporter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * One instance serves one user id, and every property key it reads or writes starts with that id,
 * so any instance built with the same id reaches the same stored settings.
 */
public class AuditReportUtil {

	/**
	 * Set only when a fill produces at least one page. A run that yields no pages leaves the
	 * previous count, which is 0 on a new instance.
	 */
	private int noOfPagesForQ = 0;							  		  
	private boolean fresh_report = false;

	/**
	 * Used as the property-key prefix, as the name of the per-user folder for compiled report
	 * files, and to find the locale when no request is available.
	 */
	private Long userId = null;
 
  private static Logger logger = Logger.getLogger(AuditReportUtil.class.getName());
	
	public AuditReportUtil(Long userId) {
		this.userId = userId;
	}
	/**
	 * Returns the page count of the most recent generateReport run that produced pages.
	 */
	public int getQNumberOfPages() {
		return noOfPagesForQ;
	}
	
	/**
	 * Runs one select over CustomReport_Details joined to QueryReport_DateFilter and
	 * QueryReportMapping on REPORTID, limited to the given id. It copies the first row of each
	 * table into the user's report properties. If a table is absent from the result, the values
	 * stored earlier for this user stay as they were.
	 */
	private void fetchAllData(String reportId,Locale loc) throws Exception {
		   SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
		   String [] bs1 = {"REPORTID"};
		   String [] rf1 = {"REPORTID"};
		   Join join1 = new Join("CustomReport_Details","QueryReport_DateFilter",bs1,rf1,Join.LEFT_JOIN);
		   sql.addJoin(join1);
		   String [] bs2 = {"REPORTID"};
		   String [] rf2 = {"REPORTID"};
		   Join join2 = new Join("CustomReport_Details","QueryReportMapping",bs2,rf2,Join.LEFT_JOIN);
		   sql.addJoin(join2);
		   sql.addSelectColumn(Column.getColumn("CustomReport_Details","*"));
		   sql.addSelectColumn(Column.getColumn("QueryReportMapping","*"));
		   sql.addSelectColumn(Column.getColumn("QueryReport_DateFilter","*"));
		   Column column1 = Column.getColumn("CustomReport_Details", "REPORTID");
		   Criteria cri= new Criteria(column1, reportId, QueryConstants.EQUAL);
		   sql.setCriteria(cri);
		   DataObject dObject = DataAccessUtil.getInstance().get(sql);
		   if(dObject.containsTable("CustomReport_Details")) {
			   Iterator it = dObject.getRows("CustomReport_Details");
			   if(it.hasNext()) {
				   Row userRow = (Row)it.next();
				   SDResourceBundle bnd = new SDResourceBundle(loc);
				   String reporttitle=(String)userRow.get("REPORT_TITLE");
					reporttitle=StringUtil.getInstance().replaceVulnarableChar(reporttitle);
				   String reportname=(String)userRow.get("REPORT_NAME");
					reportname=StringUtil.getInstance().replaceVulnarableChar(reportname);
				   // Both stored values are tried as resource-bundle keys inside one try. If the
				   // title lookup succeeds and the name lookup throws, the title stays localized
				   // and the name keeps its stored text.
				   try {
						reporttitle = bnd.getString(reporttitle);
						reportname = bnd.getString(reportname);
					}catch(Exception e) {
						
					}
				   // setReportTitle tries the bundle lookup again, this time with the locale
				   // stored for the user, because the request argument is null.
				   setReportTitle(reporttitle,null);
				   setReportName(reportname);
				   setFolderId((Long)userRow.get("FOLDER_ID"));                         
				   setModuleID((Long)userRow.get("MODULE_ID"));
			   }
		   }
		   if(dObject.containsTable("QueryReport_DateFilter")) {
			   Iterator it = dObject.getRows("QueryReport_DateFilter");
			   if(it.hasNext()) {
				   Row userRow = (Row)it.next();
				   setDateFilterColumn((Long)userRow.get("COLUMN_ID"));
				   setPreDateFilterType((String)userRow.get("DATEFILTERTYPE"));
				   // When TIME_CHOICE is null, the date filter type keeps whatever value was
				   // stored before for this user.
				   if(userRow.get("TIME_CHOICE") != null) {
				   		setDateFilterType(userRow.get("TIME_CHOICE").toString());
				   }
				   // Any filter type other than "predefined" means an explicit range. Both
				   // FROM_DATE and TO_DATE are read with toString here, so such rows need both
				   // columns set.
				   if(!"predefined".equals(getPreDateFilterType())){
					   setPreFromDate(userRow.get("FROM_DATE").toString());
					   setPreToDate(userRow.get("TO_DATE").toString());
				   }
			   }
		   }
		   if(dObject.containsTable("QueryReportMapping")) {
			   Iterator it = dObject.getRows("QueryReportMapping");
			   if(it.hasNext()) {
				   Row userRow = (Row)it.next();
				   // QUERYID becomes the history report id, which generateReport uses to load the
				   // main query and the sub-queries.
				   setHistoryReport((Long)userRow.get("QUERYID"));
			   }
		   }
	}
	
	 
	/**
	 * Only loads the saved settings into the user properties, so an editing screen can read them
	 * back through the getters.
	 */
	public void editReport(String reportId,Locale locale) throws Exception {
		fetchAllData(reportId,locale);
	}

	
	/**
	 * Resolves the locale from the request, so req must not be null here. It loads the settings
	 * for prop's reportId before generating the report.
	 */
	public ByteArrayOutputStream generateCompiledReport(HttpServletRequest req,Properties prop) throws Exception {
		fetchAllData(prop.getProperty("reportId"),ResourcesUtil.getInstance().getLocale(req));
		return generateReport(req,prop);
	}
	
	/**
	 * Reads all report settings from the user properties. It uses these prop keys: reportId,
	 * auditToken, site_id, account_id, EXPORT_ALL_PAGES, logo, report_type and module. req may be
	 * null; the locale then comes from userId, and site and account come from prop. The returned
	 * stream holds the exported bytes, and it stays empty when the fill yields no pages.
	 */
	public ByteArrayOutputStream generateReport(HttpServletRequest req,Properties prop) throws Exception {
		logger.log(Level.INFO, "Audit Report :: Generation Begins");
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		long startTime = System.currentTimeMillis();
		StringBuffer logBuffer = new StringBuffer();
        // When present, queries are limited to a single asset-history operation, and the date
        // range runs from 1970-01-01 to the current time.
        String auditToken=prop.getProperty("auditToken");
		Locale locale = null;
		if(req != null) {
			locale = ResourcesUtil.getInstance().getLocale(req);
		}
		else {
			locale = ResourcesUtil.getInstance().getLocale(userId);
		}
		SDResourceBundle bnd = new SDResourceBundle(locale);
		Long historyReportId = getHistoryReportId();
		QueryReport qr = null;
		ArrayList sub_qry = null;
		// Under this license the queries are limited to sites. A real site parameter wins: site
		// "12" gives sites = [12], while the text "null" counts as absent. Otherwise every site of
		// the account that is visible to the user is used.
		if((ServiceDeskUtil.getInstance()).isMSPLicense()) {
			String siteID = null, accountId = null;
			if(req != null) {
				 siteID = req.getParameter("site");
				 // With a request, the account id comes from the session attribute
				 // persistentAccountId, which must be set because toString is called on it.
				 accountId = req.getSession().getAttribute("persistentAccountId").toString();
			}
			else{
				 siteID = (String)prop.get("site_id");
				 accountId = (String)prop.get("account_id"); 
			}
			Long[] sites = null;
			if(siteID != null && !"null".equals(siteID)) {
				  sites = new Long[1];
	             sites[0] = Long.parseLong(siteID);
			}					
			else if(accountId != null) {
				 // The map's keys are the site ids. System.arraycopy into a Long[] requires them
				 // to be Long at runtime, or it throws ArrayStoreException.
				 Map siteMap = MSPFactory.getAccountUtil().getSitesForAccount(new Long(accountId), userId);							  						                 
					Object[] oSites = siteMap.keySet().toArray();                       
					sites = new Long[oSites.length];
					System.arraycopy(oSites, 0, sites, 0, oSites.length);
			}				
			// If neither a site nor an account is given, sites stays null and is passed on as
			// null.
			qr = ReportUtil.getInstance().getQueryReportDetails(historyReportId,sites);
			sub_qry = ReportUtil.getInstance().getSubQueryReportDetails(historyReportId,sites);
		}
		else {
				qr = ReportUtil.getInstance().getQueryReportDetails(historyReportId);
				sub_qry = ReportUtil.getInstance().getSubQueryReportDetails(historyReportId);
			
			// On this path the token filter is added to the main query and to every sub-query,
			// before label localization and site criteria are applied.
			if(auditToken!=null)
			{
			qr.QUERY = appendAuditTokenCriteria(qr.QUERY,auditToken);
			int sub_qry_size = sub_qry.size();
			int i =0;
			for (i = 0; i < sub_qry_size; i++)
			{
				SubQueryReport sqr = (SubQueryReport) sub_qry.get(i);
				sqr.QUERY = appendAuditTokenCriteria(sqr.QUERY,auditToken);
			}
									
			}
		}
		// Replaces the two audit-report placeholder keys in the main query with localized text,
		// both as a literal and as an alias.
		qr.QUERY = changeQueryAsi18nSupport(qr.QUERY,bnd);
		String reportId = prop.getProperty("reportId");   
		// The compiled file lives at <report dir>/<userId>/<name>.jasper. For print preview the
		// name is "print_preview"; otherwise it is the reportId, for example userId 5 and reportId
		// 301 give <dir>/5/301.jasper; with no reportId it is "temp".
		String jasper_file = ReportUtil.getInstance().getReportDirectory();		
		logBuffer.append("ReportID : ").append(reportId);
		logBuffer.append("\n");
		logBuffer.append("Report started by ").append(ServiceDeskUtil.getInstance().getUserName(userId)).append(" on ").append(getCurrentTimeStamp());
		logBuffer.append("\n");
		// Creates the per-user folder on demand so that compileReportToFile can write into it.
		if(!(new File(jasper_file + File.separator + userId)).isDirectory())
		{
			(new File(jasper_file + File.separator + userId)).mkdirs();
		}
		if(req != null && "print_preview".equals(req.getParameter("module"))) {
			jasper_file = jasper_file + File.separator + userId + File.separator + "print_preview.jasper";
		}
		else if(reportId != null)
		{
			jasper_file = jasper_file + File.separator + userId + File.separator + reportId + ".jasper";
		}
		else {
			jasper_file = jasper_file + File.separator + userId + File.separator + "temp.jasper";
		}
		Connection conn = null;
		// Jasper fill parameters: title, fromdate, todate and, when requested,
		// IS_IGNORE_PAGINATION. Interactive runs also store this map afterwards as the user's
		// preview map.
		HashMap map = new LinkedHashMap();
        JRVirtualizer virtualizer = null;
        ReportStabilityUtil reportStabilityUtil = ReportStabilityUtil.getInstance();
		try {
    		RelationalAPI.getInstance();
		    String dbserver = ReportUtil.getInstance().getActiveDBServer();
		    // Passing a null SubQueryReport puts the main query's column ids in the "main" scope.
		    HashMap mcol_details = getQueryColumnDetails(qr.QUERY, null, locale);
		    HashMap col_details = new LinkedHashMap();
		    HashMap subreport_coldetails = new LinkedHashMap();
		        
	    		int sub_qry_size = sub_qry.size();
			// For each sub-query: substitute localized labels, adapt the text to the database
			// dialect, add site criteria and then discover its columns. The column list is
			// recorded per SUBQUERYID and also merged into col_details.
			if (sub_qry_size > 0) {
				for (int i = 0; i < sub_qry_size; i++) {
						SubQueryReport sqr = (SubQueryReport) sub_qry.get(i);						
						// These English defaults remain whenever the bundle lookup for the
						// matching key throws.
						String installed = "Installed";
							String unInstalled = "Uninstalled";
							String removed = "removed";
							String added = "added";
							String to = "to";
							String changedfrom = " changed from ";
							String software = " Software ";
							String upgraded = " Upgraded";
							String network = " Network";
							String OS = " OS";
							String processor = " Processor";
							String phyDrive = " Physical Drive";
							String mb = " MB";
							String drive = " Drive";
							String hddrive = " Hard Drive";
							String processorDetails = " Processor Details";
							String osDetails = " OS Details";
							String hddDetails = " Hard Drive Details";
							String mmDetails = " Multimedia Details";
							String scdDetails = " Sound Card Details";
							String mouseDetails = " Mouse Details";
							String wsName = " Workstation";
							String phyDetails = " Physical Drive Details";
							String networkDNSdetails = " Network DNS Details";
							String monitorDetails = " Monitor Details";
							String ddDetails = " Drive Details";
							String nwDetails = " Network Details";
							String printerDetails = "Printer Details";
							try {
								installed = bnd.getString("sdp.inventory.software.listView.installed");
								} catch (Exception e) {
								}
								try {
									unInstalled = bnd.getString("sdp.inventory.software.listView.uninstalled");
								} catch (Exception e) {
								}
								try {
									removed = bnd.getString("sdp.inventory.resource.history.removed");
								} catch (Exception e) {
								}
								try {
									added = bnd.getString("sdp.itil.propview.added");
								} catch (Exception e) {
								}
								try {
									to = bnd.getString("sdp.purchase.history.to");
								} catch (Exception e) {
								}
								try {
									changedfrom = bnd.getString("sdp.purchase.history.changedfrom");
								} catch (Exception e) {
								}
								try {
									software = bnd.getString("sdp.header.software");
								} catch (Exception e) {
								}
								try {
									upgraded = bnd.getString("sdp.inventory.scanning.swchanges.upgraded");
								} catch (Exception e) {
								}
								try {
									network = bnd.getString("sdp.inventory.detailWS.networkTitle");
								} catch (Exception e) {
								}
								try {
									OS = bnd.getString("sdp.inventory.workstations.listview.os");
								} catch (Exception e) {
								}
								try {
									processor = bnd.getString("sdp.inventory.detailWS.processorTitle");
								} catch (Exception e) {
								}
								try {
									phyDrive = bnd.getString("sdp.inventory.wsDetailView.hw.phyDriveTitle");
								} catch (Exception e) {
								}
								try {
									mb = bnd.getString("sdp.reports.units.mb");
								} catch (Exception e) {
								}
								try {
									drive = bnd.getString("sdp.inventory.wsDetailView.ws.drive");
								} catch (Exception e) {
								}
								try {
									hddrive = bnd.getString("sdp.folder.software.harddriveinfo");
								} catch (Exception e) {
								}
								try {
									processorDetails = bnd.getString("sdp.inventory.detailWS.processorDetails");
								} catch (Exception e) {
								}
								try {
									osDetails = bnd.getString("sdp.folder.software.osdetails");
								} catch (Exception e) {
								}
								try {
									hddDetails = bnd.getString("sdp.folder.software.harddriveDetails");
								} catch (Exception e) {
								}
								try {
									mmDetails = bnd.getString("sdp.inventory.wsDetailView.hw.multimediaDetails");
								} catch (Exception e) {
								}
								try {
									scdDetails = bnd.getString("sdp.inventory.wsDetailView.hw.scDetails");
								} catch (Exception e) {
								}
								try {
									mouseDetails = bnd.getString("sdp.inventory.detailWS.mouseDetails");
								} catch (Exception e) {
								}								
								try {
									wsName = bnd.getString("sdp.header.newworkstation");
								} catch (Exception e) {
								}
								try {
									phyDetails = bnd.getString("sdp.folder.software.PDinfo");
								} catch (Exception e) {
								}
                                try {
									networkDNSdetails = bnd.getString("sdp.inventory.wsDetailView.netdets.dnsdetailstitle");
								} catch (Exception e) {
								}
								
								try {
									monitorDetails = bnd.getString("sdp.inventory.detailWS.monitorDetails");
									} catch (Exception e) {
									}
									
									try {
										ddDetails = bnd.getString("sdp.inventory.detailWS.driveDetails");
									} catch (Exception e) {
									}
									try {
										nwDetails = bnd.getString("sdp.inventory.wsDetailView.netdets.title");
								} catch (Exception e) {
								}
								try {
									printerDetails = bnd.getString("sdp.inventory.breadcrumb.printers");
								} catch (Exception e) {
								}
								// Each placeholder key is replaced by its localized label, made
								// safe as SQL literal content. This is a plain substring
								// replacement in this fixed order, so every occurrence in the text
								// is replaced, not only occurrences inside quotes.
								sqr.QUERY=sqr.QUERY.replace("sdp.inventory.software.listView.installed", JasperExpressionUtil.getSafeSqlLiteral(installed));
								sqr.QUERY=sqr.QUERY.replace("sdp.inventory.software.listView.uninstalled", JasperExpressionUtil.getSafeSqlLiteral(unInstalled));
								sqr.QUERY=sqr.QUERY.replace("sdp.inventory.resource.history.removed", JasperExpressionUtil.getSafeSqlLiteral(removed));
								sqr.QUERY=sqr.QUERY.replace("sdp.itil.propview.added", JasperExpressionUtil.getSafeSqlLiteral(added));
								sqr.QUERY=sqr.QUERY.replace("sdp.purchase.history.to", JasperExpressionUtil.getSafeSqlLiteral(to));
								sqr.QUERY=sqr.QUERY.replace("sdp.purchase.history.changedfrom", JasperExpressionUtil.getSafeSqlLiteral(changedfrom));
								sqr.QUERY=sqr.QUERY.replace("sdp.header.software", JasperExpressionUtil.getSafeSqlLiteral(software));
								sqr.QUERY=sqr.QUERY.replace("sdp.inventory.scanning.swchanges.upgraded", JasperExpressionUtil.getSafeSqlLiteral(upgraded));
								sqr.QUERY=sqr.QUERY.replace("sdp.inventory.detailWS.networkTitle",JasperExpressionUtil.getSafeSqlLiteral(network));
								sqr.QUERY=sqr.QUERY.replace("sdp.inventory.workstations.listview.os",JasperExpressionUtil.getSafeSqlLiteral(OS));
								sqr.QUERY=sqr.QUERY.replace("sdp.inventory.detailWS.processorTitle",JasperExpressionUtil.getSafeSqlLiteral(processor));
								sqr.QUERY=sqr.QUERY.replace("sdp.inventory.wsDetailView.hw.phyDriveTitle",JasperExpressionUtil.getSafeSqlLiteral(phyDrive));
								sqr.QUERY=sqr.QUERY.replace("sdp.reports.units.mb", JasperExpressionUtil.getSafeSqlLiteral(mb));
								sqr.QUERY=sqr.QUERY.replace("sdp.inventory.wsDetailView.ws.drive", JasperExpressionUtil.getSafeSqlLiteral(drive));
								sqr.QUERY=sqr.QUERY.replace("sdp.folder.software.harddriveinfo", JasperExpressionUtil.getSafeSqlLiteral(hddrive));
								sqr.QUERY=sqr.QUERY.replace("sdp.inventory.detailWS.processorDetails", JasperExpressionUtil.getSafeSqlLiteral(processorDetails));
								sqr.QUERY=sqr.QUERY.replace("sdp.folder.software.osdetails", JasperExpressionUtil.getSafeSqlLiteral(osDetails));
								sqr.QUERY=sqr.QUERY.replace("sdp.folder.software.harddriveDetails", JasperExpressionUtil.getSafeSqlLiteral(hddDetails));
								sqr.QUERY=sqr.QUERY.replace("sdp.inventory.wsDetailView.hw.multimediaDetails", JasperExpressionUtil.getSafeSqlLiteral(mmDetails));
								sqr.QUERY=sqr.QUERY.replace("sdp.inventory.wsDetailView.hw.scDetails", JasperExpressionUtil.getSafeSqlLiteral(scdDetails));
								sqr.QUERY=sqr.QUERY.replace("sdp.inventory.detailWS.mouseDetails", JasperExpressionUtil.getSafeSqlLiteral(mouseDetails));								
								sqr.QUERY=sqr.QUERY.replace("sdp.header.newworkstation", JasperExpressionUtil.getSafeSqlLiteral(wsName));
								sqr.QUERY=sqr.QUERY.replace("sdp.folder.software.PDinfo", JasperExpressionUtil.getSafeSqlLiteral(phyDetails));
                                sqr.QUERY=sqr.QUERY.replace("sdp.inventory.wsDetailView.netdets.dnsdetailstitle", JasperExpressionUtil.getSafeSqlLiteral(networkDNSdetails));
                                sqr.QUERY=sqr.QUERY.replace("sdp.inventory.detailWS.monitorDetails", JasperExpressionUtil.getSafeSqlLiteral(monitorDetails));								
								sqr.QUERY=sqr.QUERY.replace("sdp.inventory.detailWS.driveDetails", JasperExpressionUtil.getSafeSqlLiteral(ddDetails));
								sqr.QUERY=sqr.QUERY.replace("sdp.inventory.wsDetailView.netdets.title", JasperExpressionUtil.getSafeSqlLiteral(nwDetails));	
								sqr.QUERY=sqr.QUERY.replace("sdp.inventory.breadcrumb.printers", JasperExpressionUtil.getSafeSqlLiteral(printerDetails));
						// The mssql text is converted by ReportUtil. Postgres text is left as
						// written. On any other server every "BIGINT" in the text becomes "CHAR".
						if("mssql".equals(dbserver)) {
							sqr.QUERY = ReportUtil.getInstance().changeMSSQLCompatibleSQLQuery(sqr.QUERY);
						}
						else if (("postgres".equals(dbserver)) ){
							ReportUtil.getInstance().isPOSTGRESQLFunctionsAlreadyCreated();
						}
						else { // for dbms
							sqr.QUERY = sqr.QUERY.replace("BIGINT","CHAR"); // dbms
						}
						// Site criteria are appended after the dialect conversion, so the appended
						// clause is never converted.
						sqr.QUERY = appendSiteCriteria(sqr.QUERY);
						HashMap scol_details = null;
						// GROUP BY is appended only for column discovery. The sub-report design
						// receives the SubQueryReport object itself later, through
						// setSubReportDetails.
						if(sqr.GROUPBY != null && !sqr.GROUPBY.trim().equals(""))
						{
							 							
							scol_details = getQueryColumnDetails(sqr.QUERY + " GROUP BY " + sqr.GROUPBY, sqr, locale);
						}
						else {
							scol_details = getQueryColumnDetails(sqr.QUERY, sqr, locale);
						}							
						// Maps SUBQUERYID to that sub-query's generated column ids, in column
						// order.
						subreport_coldetails.put(sqr.SUBQUERYID,getSubReportColumns(scol_details));
						merge(col_details,scol_details);
					}
			} 
			// The main query's columns are merged after all sub-query columns. Because ids are
			// scoped per query, they never overwrite sub-query entries.
			merge(col_details, mcol_details);
			// Column details were computed before this, so the site clause added here does not
			// change the discovered columns.
			qr.QUERY = appendSiteCriteria(qr.QUERY);
			map.put("title",qr.TITLE);
			logBuffer.append("Report Title : ").append(getReportTitle());
			logBuffer.append("\n");
			// Any value of EXPORT_ALL_PAGES, even an empty one, turns pagination off.
			if(prop.getProperty("EXPORT_ALL_PAGES")!=null) {
				map.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
			}
			// Chooses the date range in this order: an audit token gives epoch to now;
			// "predefined" gives a named range from DateTime; otherwise the stored from and to
			// dates are used, with the to date extended to the end of the day. Without a date
			// filter column there is no range.
			if(auditToken!=null)
			{
			 map.put("fromdate",new Long(ReportUtil.getInstance().getDateLongValue("1970-01-01")));
			 map.put("todate",System.currentTimeMillis());
			qr.QUERY = appendAuditTokenCriteria(qr.QUERY,auditToken);
			}
			else if("predefined".equals(getPreDateFilterType())) {
				// predefined
			    String filter_type = ReportUtil.getInstance().getDateFilterTypeName(Integer.parseInt(getDateFilterType()));
			    // The filter name is lowercased and its spaces become underscores, for example
			    // "Last Month" becomes "last_month", before being passed to
			    // DateTime.determine_From_To_Times.
			    filter_type = filter_type.toLowerCase().replaceAll(" ","_");
				Hashtable ht = DateTime.determine_From_To_Times(filter_type);
				map.put("fromdate",(Long)ht.get("date1"));
				map.put("todate",(Long)ht.get("date2"));
			}
			else if(getDateFilterColumn() != null) {
				 map.put("fromdate",new Long(ReportUtil.getInstance().getDateLongValue(getPreFromDate())));
				 map.put("todate",new Long(ReportUtil.getInstance().getDateLongValue(getPreToDate(),"DayEnd")));
			}
			boolean fileExists = (new File(jasper_file)).exists();
			if((ServiceDeskUtil.getInstance()).isMSPLicense()) fileExists=false;
			
			QuerySummaryReport sr = null;
			String paramColumnName = null;
			// PARAMCOLUMN and HEADERCOLUMN hold 1-based positions in the main query's column list.
			// getColumnName turns each position into its generated column id.
			if(qr.PARAMCOLUMN != null) {
				paramColumnName = getColumnName(qr.PARAMCOLUMN, mcol_details);
			}
			String headerColumnName = null;
			if(qr.HEADERCOLUMN != null) {
				headerColumnName = getColumnName(qr.HEADERCOLUMN, mcol_details);
			}   
			// The report design is built from the merged column details of the main query and all
			// sub-queries.
			sr = new QuerySummaryReport(locale,col_details,userId);
			String static_msg = "Created on";
			try
			{
			static_msg = bnd.getString("sdp.reports.default.createdonmsg");
			}
			catch(Exception e)
			{
				static_msg = "Created on";
			}
			sr.setCreatedOni18nMessage(static_msg);	
			sr.setLogo(prop.getProperty("logo"));
			// ICON_FILE holds a bare file name, which is resolved under the root folder's
			// custom/customimages directory.
			if(qr.ICON_FILE != null) {
				qr.ICON_FILE = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"customimages"+File.separator+qr.ICON_FILE;
				sr.setSummaryHeaderIcon(qr.ICON_FILE);
			}
				String generatedBy = bnd.getString("sdp.reports.customreport.generatedby")+" ";
				generatedBy = generatedBy + ReportUtil.getInstance().getUserName(userId);
				sr.addOrganization(ReportUtil.getInstance().getOrganizationAddress(),generatedBy);
			// When QUERYID is "1" and a workstation limit is set, the date-filtered main query is
			// stored under userId_main_query, and the query handed to the design is the one
			// returned by applyReportStabilityRestriction. The req==null argument tells that call
			// whether this is a background run.
			if("1".equals(qr.QUERYID) && reportStabilityUtil.getMaxWorkstation()>0){
		        ReportUtil.getInstance().setUserReportProperties(userId+"_main_query",addReportCriteria(qr.QUERY,qr.PARAMCOLUMN,true));
		        sr.addMainQuery(reportStabilityUtil.applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.GENERATE_AUDIT_REPORT, req==null));		       	        
			}
			else{
			// On this path the design receives the date-filtered query directly.
			sr.addMainQuery(addReportCriteria(qr.QUERY,qr.PARAMCOLUMN,true));
			reportStabilityUtil.applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.GENERATE_AUDIT_REPORT, req==null);
			}
			// All main-query column ids are registered as fields before the parameter column is
			// removed. That column therefore stays a field but is left out of the detail band.
			Vector col_ids = getColumnIDs(mcol_details);
			sr.addFields(col_ids);
			if(paramColumnName != null) {
				col_ids.remove(paramColumnName);
			}
			String reportTitle = getReportTitle();
			try
			{
			reportTitle = bnd.getString(reportTitle);
			}
			catch(Exception e)
			{
			}
			// A token-driven run always uses this fixed English title instead of the stored title.
			if(auditToken!=null)
			{
				sr.addTitle("Audit Changes detected during the Scan.");
			}
			else
				sr.addTitle(reportTitle);			
			sr.setSubReportDetails(sub_qry);
			sr.setSubReportColDetails(subreport_coldetails);			
			// Sub-report queries get the date criteria resolved against sub-report columns,
			// because mainColumnOnly is false.
			sr.addSubReportQuery(getSubReportQuery(sub_qry));
			if(paramColumnName != null) {
				sr.setParamColumn(paramColumnName);
			}
			sr.setSubReportIds(getSubReportIds(sub_qry));			
			sr.addDetails(col_ids,headerColumnName);	
				
			// Compiles the design to the per-user file, replacing the file from any earlier run.
			// The virtualizer is bound to this thread for the fill and cleared in the outer
			// finally.
			JasperDesign jd = sr.getDesign();
			CompiledReportCache.compileReportToFile(jd, jasper_file);
			virtualizer =  CoreReportDesigner.getVirtualizer();
			JRVirtualizationHelper.setThreadVirtualizer(virtualizer);
		    JasperPrint print =null;
		    int timeout = 0;
		    try {
			    // The network timeout is captured before the fill and restored in the finally
			    // block if it changed, before the connection is closed.
			    conn = ReportUtil.getInstance().getReadOnlyUserConnection();
    			timeout = conn.getNetworkTimeout();
                logger.log(Level.INFO, "Audit Report :: Jasper Fill Report Begins");
                print = reportStabilityUtil.fillReport(userId,jasper_file, map,conn,null);
                // For interactive runs, the design's main query is written to the user audit log.
                // When a date filter column is set, the $P{fromdate} and $P{todate} placeholders
                // are replaced with the actual millisecond values.
                if(sr.getDesign()!=null && sr.getDesign().getQuery()!=null && req!=null) {
                    String mainQueryStr = sr.getDesign().getQuery().getText();
                    if(getDateFilterColumn() != null && getDateFilterColumn().longValue()!= -1) {
                       mainQueryStr = StringUtils.replace(mainQueryStr, "$P{fromdate}", ((Long)map.get("fromdate")).toString());
                       mainQueryStr = StringUtils.replace(mainQueryStr, "$P{todate}", ((Long)map.get("todate")).toString());
                    }
                    ReportUtil.getInstance().populateUserAuditLog("Execute_Report_Query", mainQueryStr, "audit_Report", req, null);
                }
            }finally {
                if(conn != null && conn.getNetworkTimeout()!= timeout){ //No I18N
                    conn.setNetworkTimeout(null,timeout);
                }
                 DBUtilities.closeQuietly(conn);
            }
		    
			// Export happens only when the fill produced pages. Otherwise the row-count property
			// is set to 0 and the stream stays empty.
			if(print != null && print.getPages().size() > 0) {		    
				noOfPagesForQ = print.getPages().size();								
				String report_type = prop.getProperty("report_type");				
				Exporter exporter = null;
				exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, print);
				// Scheduled exports drop the header when the lowercased report type followed by a
				// comma appears in the removeTitle setting, for example "PDF" is looked up as
				// "pdf,".
				if ("schedule_export".equals(prop.getProperty("module")) && ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().contains(report_type.toLowerCase()+",")) {
					exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(report_type));
				}
				// Request-driven runs get the HTML page configuration for page index 0.
				if(req!=null && noOfPagesForQ > 0) {
					exporter.setConfiguration(ReportUtil.getInstance().getHtmlPageReportConfiguration(0));
				}
                logger.log(Level.INFO, "Audit Report :: Export Report Begins");
			    exporter.exportReport();
			}			 
			else {
				 ReportUtil.getInstance().setUserReportProperties(userId+"_report_row_count",0);
			}
			// Except in print preview, the parameter map and the filled print are saved for the
			// user for later paging.
			if(req != null && !"print_preview".equals(req.getParameter("module")) ) {
				ReportUtil.getInstance().setUserReportProperties(userId+"_previewmap",map);
				ReportUtil.getInstance().writeJasperPrintIntoFile(print, userId);
			}
		} catch(Exception e) {
				e.printStackTrace();	
				if(req != null) {
					 req.setAttribute("error",e.getMessage());					 
				}				 		   			 
				throw e;
		} finally {
			if(virtualizer != null) {
				virtualizer.cleanup();
			}
			JRVirtualizationHelper.clearThreadVirtualizer();
            reportStabilityUtil.endReportOperation(userId);
			IOUtils.closeQuietly(byteArrayOutputStream);
		}		
		long endTime = System.currentTimeMillis();		
		logBuffer.append("Report finished at  ").append(getCurrentTimeStamp());
		logBuffer.append("\n");
		// Elapsed seconds use integer division, so 2500 ms is logged as 2.
		logBuffer.append("Time Taken (in secs)  : ").append((endTime-startTime)/1000);
		logBuffer.append("\n");
		logBuffer.append("No of pages : ").append(noOfPagesForQ);
		logBuffer.append("\n");
		logBuffer.append("Report Type: ").append("Audit Report");
		logBuffer.append("\n");
		logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));
        logger.log(Level.INFO, "Audit Report :: Report Details are {0}" , logBuffer);
		// A failure while writing the system log is only logged and does not fail the report.
		try{
			ServiceDeskUtil.getInstance().populateSystemLog("Reports", "", ReportUtil.getInstance().getTrimmedLogMessage(logBuffer), "", 2, 4);
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, "Audit Report :: Exception occurred on populating System logs");
		}
		return byteArrayOutputStream;
	}
	
	/**
	 * Each of the two keys appears in two forms. The single-quoted form is a SQL string literal
	 * and gets escaped text. The double-quoted form is a column alias and gets a safe field name.
	 */
	private String changeQueryAsi18nSupport(String query, SDResourceBundle bnd){
		String auditbyTimeLine = "Audit history by Time line";
		String auditbyChanges = "Audit history by Changes";
		try
		{
			auditbyTimeLine = bnd.getString("sdp.folder.auditreport.bytimeline");
		}
		catch(Exception e)
		{
			
		}
		try
		{
			auditbyChanges = bnd.getString("sdp.folder.auditreport.bychanges");
		}
		catch(Exception e)
		{
			
		}
		String timeLineAlias = JasperExpressionUtil.getSafeFieldName(auditbyTimeLine);
		String changesAlias = JasperExpressionUtil.getSafeFieldName(auditbyChanges);
		// An alias that sanitizes to nothing becomes a single space, so the query never ends up
		// with an empty quoted identifier.
		if(timeLineAlias.isEmpty()) {
			timeLineAlias = " "; //No I18N
		}
		if(changesAlias.isEmpty()) {
			changesAlias = " "; //No I18N
		}
		query=query.replace("'sdp.folder.auditreport.bytimeline'", "'"+JasperExpressionUtil.getSafeSqlLiteral(auditbyTimeLine)+"'");
		query=query.replace("\"sdp.folder.auditreport.bytimeline\"", "\""+timeLineAlias+"\"");
		query=query.replace("'sdp.folder.auditreport.bychanges'", "'"+JasperExpressionUtil.getSafeSqlLiteral(auditbyChanges)+"'");
		query=query.replace("\"sdp.folder.auditreport.bychanges\"", "\""+changesAlias+"\"");
		return query;
	}
	
	/**
	 * Returns the COLUMN_ID values in the map's iteration order, which is column order for maps
	 * built by getQueryColumnDetails.
	 */
	private Vector getSubReportColumns(HashMap col_details) throws Exception {
		Vector cols = new Vector(col_details.size());
		Object key;
		Iterator it = col_details.keySet().iterator();
		while(it.hasNext()) {
			key = it.next();
			ColumnData cd = (ColumnData)col_details.get(key);
			cols.add(cd.COLUMN_ID);
		}
		return cols;
	}
	
	
	/**
	 * Keys each sub-query by SUBQUERYID, with date criteria appended. "-1" only serves as a
	 * non-null param, so the criteria are still applied.
	 */
	private Hashtable getSubReportQuery(ArrayList subReports) throws Exception {
		Hashtable hash = new Hashtable();
		int size =  subReports.size();
		for(int i = 0; i < size; i++) {
				SubQueryReport srq = (SubQueryReport)subReports.get(i);
				hash.put(srq.SUBQUERYID,addReportCriteria(srq.QUERY,"-1",false));				
		}
		return hash;
	}
	
	/**
	 * Returns the SUBQUERYID values in list order, matching the order of the sub-query list passed
	 * to the design.
	 */
	private String[] getSubReportIds(ArrayList subReports) throws Exception {
			int size =  subReports.size();
			String[] ids = new String[size];
			for(int i = 0; i < size; i++) {
						ids[i] = ((SubQueryReport)subReports.get(i)).SUBQUERYID;
			}
			return ids;
	}
	
	/**
	 * A key already in dest is overwritten with the src value but keeps its original position,
	 * because LinkedHashMap keeps insertion order on re-insertion.
	 */
	private void merge(HashMap dest, HashMap src) throws Exception {
		Iterator it = src.keySet().iterator();
		Object key;
		while(it.hasNext()) {
			key = it.next();
			dest.put(key, src.get(key));
		}
	}
	
	/**
	 * Walks the keys by 1-based position: col_id "2" returns the id of the second column. "0" or a
	 * position past the end returns null, and non-numeric text throws NumberFormatException.
	 */
	private String getColumnName(String col_id,HashMap col_details) throws Exception {
		if(col_id == null) {
			return null;
		}
		int id = Integer.parseInt(col_id);
		Object key;
		int index = 1;
		Iterator it = col_details.keySet().iterator();
		while(it.hasNext()) {
			key = it.next();
			if(index == id) {
				return ((ColumnData)col_details.get(key)).COLUMN_ID;
			}
			index++;
		}
		return null;
	}
	
	/**
	 * Copies the keys in insertion order, which for these maps is the column order.
	 */
	private Vector getColumnIDs(HashMap hash) throws Exception {
		Vector v = new Vector(hash.size());
		Iterator it = hash.keySet().iterator();
		while(it.hasNext()) {
			v.add(it.next());
		}
		return v;
	}
	
	/**
	 * Numbers the query's columns from 1 and gives each the id "<scope>_<index>". For sub-queries,
	 * MAP2 and ORDERBY hold column positions and are rewritten in place to the matching generated
	 * ids. A value that fails to parse, including one already rewritten, leaves -1, so no rewrite
	 * happens.
	 */
	private HashMap getQueryColumnDetails(String query,SubQueryReport srq,Locale locale) throws Exception {
		int map_column = -1;		
		int groupcol = -1;
		
		try {
			if(srq != null) {
				if(srq.MAP2 != null) {
					map_column = Integer.parseInt(srq.MAP2);
				}
			
				if(srq.ORDERBY != null) {
					groupcol = Integer.parseInt(srq.ORDERBY); 				   
				}
			}
		} catch(Exception e) {}
		ArrayList<ColumnData> sqlCols = ReportUtil.getInstance().getSQLColumns(query, false, locale);
		HashMap tmp_hash = new LinkedHashMap();		
		
		// column ids are scoped by query kind and text so main and sub report fields stay distinct
		String queryScope = JasperExpressionUtil.getFieldIdentifier((srq == null ? "main" : "sub:" + srq.SUBQUERYID)
        		+ (char)0 + query);//No I18N

		// The id of the third column, for example, is the scope identifier followed by "_3".
		// COLUMN_INDEX keeps the plain position.
		int i = 1;
		for (ColumnData cd : sqlCols) {
			cd.COLUMN_INDEX  = i;
			cd.COLUMN_ID = queryScope+"_"+i;//No I18N
			
			if(srq != null) {
				if(map_column == i) {
					srq.MAP2 = cd.COLUMN_ID;					
				}
				
				if(groupcol == i) {
					srq.ORDERBY = cd.COLUMN_ID;
				}
			}
			
			tmp_hash.put(cd.COLUMN_ID, cd);
			i++;
		}
		return tmp_hash; 
	}
	
	/**
	 * Without a request the user's stored locale is used. The title is tried as a bundle key and
	 * kept as given when the lookup throws.
	 */
	public void setReportTitle(String reportTitle,HttpServletRequest req) throws Exception {
		Locale locale = null;
		if(req != null) {
			locale = ResourcesUtil.getInstance().getLocale(req);
		}
		else {
			locale = ResourcesUtil.getInstance().getLocale(userId);
		}
		SDResourceBundle bnd = new SDResourceBundle(locale);
		try
		{
		reportTitle = bnd.getString(reportTitle);
		}
		catch(Exception e)
		{
		}
		ReportUtil.getInstance().setUserReportProperties(userId+"_reportTitle",reportTitle);
	}
	
	public void setReportType(String reportType) throws Exception {
		ReportUtil.getInstance().setUserReportProperties(userId+"_reportType",reportType);
	}
	
	/**
	 * Every accessor below reads or writes the property userId + suffix, for example user 5 and
	 * "_reportName" give "5_reportName". Getters cast the stored value, so it must have been
	 * stored with the matching type.
	 */
	public String getReportTitle() {
		return (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportTitle");
	}	
	
	public void setReportName(String reportName) throws Exception {
		ReportUtil.getInstance().setUserReportProperties(userId+"_reportName",reportName);
	}	

	public String getReportName() {
		return (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportName");
	}	
	
	public void setFolderId(Long folderId) throws Exception {
		ReportUtil.getInstance().setUserReportProperties(userId+"_folderId",folderId);
	}
	
	public Long getFolderId() {
		return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_folderId");
	}
	
	public void setReportDesc(String reportDesc) throws Exception {
		ReportUtil.getInstance().setUserReportProperties(userId+"_reportDesc",reportDesc);
	}
	
	public String getReportDesc() {
		return (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportDesc");
	}
	
	public void setModuleID(Long moduleID) throws Exception {
		 ReportUtil.getInstance().setUserReportProperties(userId+"_moduleID",moduleID);
	}	
	
	public Long getModuleID() {
		return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_moduleID");
	}
	
	/**
	 * A null value or -1 means there is no date filter: addReportCriteria then leaves queries
	 * unchanged, and the audit log keeps the parameter placeholders.
	 */
	public void setDateFilterColumn(Long dateFilterColumn) throws Exception {
		ReportUtil.getInstance().setUserReportProperties(userId+"_dateFilterColumn",dateFilterColumn);
	}	
	
	public Long getDateFilterColumn() {
		return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_dateFilterColumn");
	}

	/**
	 * "predefined" selects a named range through the date filter type. Any other value makes
	 * generateReport use the stored from and to dates.
	 */
	public void setPreDateFilterType(String preDateFilterType) throws Exception {
		ReportUtil.getInstance().setUserReportProperties(userId+"_preDateFilterType",preDateFilterType);
	}	

	public String getPreDateFilterType() {
		return (String)ReportUtil.getInstance().getUserReportProperties(userId+"_preDateFilterType");
	}
	
	/**
	 * Stored as text, but generateReport parses it with Integer.parseInt when the type is
	 * predefined, so it must then be numeric.
	 */
	public void setDateFilterType(String dateFilterType) throws Exception {
		ReportUtil.getInstance().setUserReportProperties(userId+"_dateFilterType",dateFilterType);
	}	
	
	public String getDateFilterType() {
		return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_dateFilterType");
	}	
		
	public void setPreFromDate(String preFromDate) throws Exception {
		ReportUtil.getInstance().setUserReportProperties(userId+"_preFromDate",preFromDate);
	}	
	
	public String getPreFromDate() {
		return (String)ReportUtil.getInstance().getUserReportProperties(userId+"_preFromDate");
	}
	
	public void setPreToDate(String preToDate) throws Exception {
		ReportUtil.getInstance().setUserReportProperties(userId+"_preToDate",preToDate);
	}	
	
	public String getPreToDate() {
		return (String)ReportUtil.getInstance().getUserReportProperties(userId+"_preToDate");
	}
	
	/**
	 * Read by generateReport to load the main query and sub-queries of this history report.
	 */
	public void setHistoryReport(Long historyReportId) throws Exception {
		ReportUtil.getInstance().setUserReportProperties(userId+"_historyReportId",historyReportId);
	}	
	
	public Long getHistoryReportId() {
		return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_historyReportId");
	}
	
	public void setFreshReport(boolean fresh_report) {
		this.fresh_report = fresh_report;
	}
	/**
	 * Appends "(C >= $P{fromdate} and C <= $P{todate})" for the resolved date column C, joined
	 * with "and" if the lowercased text contains "where" anywhere, and with "WHERE" otherwise. The
	 * query is returned unchanged when there is no date filter, the column cannot be resolved or
	 * param is null.
	 */
	private String addReportCriteria(String query,String param,boolean mainColumnOnly) throws Exception {
		Long dateFilterColumn = getDateFilterColumn();
		String column = null;
		if(dateFilterColumn != null && dateFilterColumn.longValue() != -1){
				column = ReportUtil.getInstance().getColumnName(dateFilterColumn,mainColumnOnly);
				if(column == null) {
					return query;
				}
				if(param == null) {
					return query;
				}
				if(query.toLowerCase().indexOf("where") >=0) {
					query = query + " and ("+column+" >= $P{fromdate} and "+ column +" <= $P{todate})";
				}else {
					query = query + " WHERE ("+column+" >= $P{fromdate} and " + column +" <= $P{todate})";
				}				
		}		
		return query;
	}
	
	public void setReportVisibility(String visibility) throws Exception{
		ReportUtil.getInstance().setUserReportProperties(userId+"_reportVisibility", visibility);
	}
	/**
	 * Formats the current local time in the JVM's default time zone for the log text.
	 */
	private String getCurrentTimeStamp(){
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(cal.getTime());
	}
	
	/**
	 * Applies only to users with the "Restrict site access" role and only when "Resources" occurs
	 * past position 0 of the query. For example, sites [3,7] plus the "Resources not in any site"
	 * role give " AND (Resources.SITEID IN (3,7) OR Resources.SITEID IS NULL)". With no sites and
	 * no such role, the query is left unchanged.
	 */
	private String appendSiteCriteria(String query) throws Exception {
		if(ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access",userId) && query.indexOf("Resources") > 0) {
			Vector allowedSites = ServiceDeskUtil.getInstance().getSites(userId);
			Boolean hasNotAssociatedToAnySite = ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site",userId);
			Boolean hasWhereCondition = query.trim().toLowerCase().contains("where");

			if(allowedSites.size() > 0) {
				StringBuffer buff = new StringBuffer();
				allowedSites.forEach((siteId) -> buff.append(String.valueOf(siteId) + ","));
				// Removes the trailing comma. This is always possible here because the size check
				// guarantees at least one id was appended.
				buff.deleteCharAt(buff.length() - 1);

				String condition = hasNotAssociatedToAnySite ?
					" (Resources.SITEID IN (" + buff + ")" + " OR Resources.SITEID IS NULL)":
					" (Resources.SITEID IN (" + buff + "))";

				query += (hasWhereCondition ? " AND" : " WHERE") + condition;

			} else if(hasNotAssociatedToAnySite) {
				query += (hasWhereCondition ? " AND" : " WHERE") + " (Resources.SITEID IS NULL)";
			}
		}
		return query;
	}
	/**
	 * The token is escaped with getSafeSqlLiteral before being placed inside single quotes. The
	 * choice between "and" and "where" uses the same case-insensitive substring test as
	 * addReportCriteria.
	 */
	private String appendAuditTokenCriteria(String query,String auditToken)throws Exception {
		StringBuilder queryString =  new StringBuilder(query);
		String safeToken = JasperExpressionUtil.getSafeSqlLiteral(auditToken);
		// For addding Where clause or And Depending on the query..
		if(query.toLowerCase().indexOf("where") >=0) {
		   queryString.append(" and (assethistorygroup.OPERATION_IDENTIFIER='"+safeToken+"')");
		}else {
		   queryString.append(" where (assethistorygroup.OPERATION_IDENTIFIER='"+safeToken+"')");
		}
		return String.valueOf(queryString);
	}
}
