/*
 * Turns report filter definitions into query Criteria, builds table Joins from rows of join
 * metadata, and routes SQL report generation through a chain of overloads. getCriteria reads an
 * operator id from a CriteriaDetails, asks ReportUtil for its value type, and splits the filter
 * text with ReportUtil.parseString. It then combines one Criteria per value with or/and. Several
 * branches write the converted value back into the CriteriaDetails passed in, so callers see the
 * changed value after the call. getJoin works on one row of the join Vector, but it also scans the
 * whole Vector to find the base table by alias.
 */
package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import java.io.ByteArrayOutputStream;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds no state besides the two HTML wrapper strings, so one instance can serve repeated calls.
 */
public class CoreReportDesigner
{
    /**
     * Used only by the "start with" branches, so a value stored with a leading div wrapper still
     * matches.
     */
    private String openTag="<div>";
	/**
	 * Used only by the "end with" branches, so a value stored with a trailing closing div still
	 * matches.
	 */
	private String closeTag="</div>";
    /**
     * Returns null when the operator id is known for its type but has no branch here, and for Date
     * or Boolean filters with an empty value. It throws only when the id is null, when it is not
     * an integer (parseInt), or when its type is none of String, Number, Date or Boolean.
     */
    private Criteria getCriteria(CriteriaDetails cd, Column col, boolean isCustomView, boolean isOldCustomView, boolean isReport) throws Exception
	{
		String cri_name = cd.criteriaID;
		ReportUtil reportUtil = ReportUtil.getInstance();
		if(cri_name==null)
			throw new Exception("Unknown operator name specified.");
		else
			cri_name = cri_name.trim();

		// The id must parse as an int, so the branches below that compare against words such as
		// "contains" can only be reached if parseInt accepts that text.
		String type = reportUtil.getCriteriaType(Integer.parseInt(cri_name));

		Criteria cri = null;
		ArrayList tmp = null;
		// The sentinel word that means "no value" is "none" for views and "null" for reports, with
		// or without surrounding double quotes.
		String noneString="none";
		if(isReport)
			noneString="null";
		if("String".equals(type))
		{
			if("1".equals(cri_name))	//is
			{
				tmp = reportUtil.parseString(cd.value);
				int len = tmp.size();
				if(len==1)
				{
					// In the single-value case the whole raw value is trimmed and lower-cased
					// before the sentinel check, so "None" and "\"NONE\"" also select the null
					// comparison.
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase()))
					{
						cri = new Criteria(col, null, 0);
					}
					else
						cri = new Criteria(col, tmp.get(0), 0,false);
				}
				else
				{
					// Each parsed value adds one more Criteria joined with or, so "a","b" matches
					// rows equal to either value. A sentinel among them adds the null comparison
					// instead.
					for(int i=0; i<len; i++)
					{
						// Unlike the single-value check, this compares each parsed value exactly,
						// with no trim or case folding.
						if(tmp.get(i).equals(("\""+noneString+"\"")) || tmp.get(i).equals(noneString))
						{
							if(cri == null)
								cri = new Criteria(col, null, 0);
							else
								cri = cri.or(new Criteria(col, null, 0));
						}
						else
						{
							if(cri == null)
								cri = new Criteria(col, tmp.get(i), 0,false);
							else
								cri = cri.or(new Criteria(col, tmp.get(i), 0,false));
						}
					}
				}
			}
			else if("2".equals(cri_name)) //is not
			{
				tmp = reportUtil.parseString(cd.value );
				int len = tmp.size();
				if(len==1)
				{
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase()))
					{
						cri = new Criteria(col, null, 1, false);
					}
					else
					{
						// A column holding null never satisfies a value comparison, so an or with
						// the null test keeps empty rows in the "is not" result.
						cri = new Criteria(col, tmp.get(0), 1, false);
						cri = cri.or(new Criteria(col, null, 0, false));
					}
				}
				else
				{
					// Tracks whether the user named the sentinel. Rows with null are then excluded
					// rather than added back at the end.
					boolean noneAdded = false;
					for(int i=0; i<len; i++)
					{
						if(tmp.get(i).equals("\""+noneString+"\"") || tmp.get(i).equals(noneString))
						{
							noneAdded=true;
							if(cri == null)
								cri = new Criteria(col, null, 1, false);
							else
								cri = cri.and(new Criteria(col, null, 1, false));
						}
						else
						{
							// Exclusions are joined with and: a row must differ from every listed
							// value to pass.
							if(cri == null)
								cri = new Criteria(col, tmp.get(i), 1);
							else
								cri = cri.and(new Criteria(col, tmp.get(i), 1));
						}
					}
					// For example, values "a","b" give (col comparator 1 "a" and col comparator 1
					// "b") or col is null.
					if(!noneAdded)
						cri = cri.or(new Criteria(col, null, 0));
				}
			}
			else if("3".equals(cri_name))	//contains
			{
				tmp = reportUtil.parseString(cd.value );
				if(tmp!=null && tmp.size()==1)
				{
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase()))
					{
						cri = new Criteria(col, null, 2);
					}
					else
						cri = new Criteria(col, "*"+tmp.get(0)+"*", 2,false);
				}
				else if(tmp!=null)
				{
					int len = tmp.size();
					for(int i=0; i<len; i++)
					{
						if(tmp.get(i).equals(("\""+noneString+"\"")) || tmp.get(i).equals(noneString))
						{
							if(cri == null)
								cri = new Criteria(col, null, 2);
							else
								cri = cri.or(new Criteria(col, null, 2));
						}
						else
						{
							if(cri == null)
								cri = new Criteria(col, "*"+tmp.get(i)+"*", 2,false);
							else
								cri = cri.or(new Criteria(col, "*"+tmp.get(i)+"*", 2,false));
						}
					}
				}
			}
			else if("4".equals(cri_name))	//not contains
			{
				tmp = reportUtil.parseString(cd.value );
				if(tmp!=null && tmp.size()==1)
				{
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase()))
					{
						cri = new Criteria(col, null, 3);
					}
					else
					{
						// As with "is not", a null cell is added back with or so empty rows count
						// as not containing the text.
						cri = new Criteria(col, "*"+tmp.get(0)+"*", 3, false);
						cri = cri.or(new Criteria(col, null, 0));
					}
				}
				else if(tmp!=null)
				{
					int len = tmp.size();
					boolean noneAdded = false;
					for(int i=0; i<len; i++)
					{
						if(tmp.get(i).equals(("\""+noneString+"\"")) || tmp.get(i).equals(noneString))
						{
							noneAdded=true;
							if(cri == null)
								cri = new Criteria(col, null, 3);
							else
								cri = cri.and(new Criteria(col, null, 3));
						}
						else
						{
							if(cri == null)
								cri = new Criteria(col, "*"+tmp.get(i)+"*", 3,false);
							else
								cri = cri.and(new Criteria(col, "*"+tmp.get(i)+"*", 3,false));
						}
					}
					// Null rows are added back only when the sentinel was not one of the listed
					// values.
					if(!noneAdded)
						cri = cri.or(new Criteria(col, null, 0));
				}
			}
			else if("5".equals(cri_name))	//start with
			{
				tmp = reportUtil.parseString(cd.value );
				if(tmp!=null && tmp.size()==1)
				{
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase()))
					{
						cri = new Criteria(col, null, 2, false);
					}
					else
					{
						// Two patterns are ored: for example, abc gives "abc*" and "<div>abc*".
						// Plain text and text stored behind a leading div both match.
						cri = new Criteria(col, tmp.get(0)+"*", 2,false);
						cri = cri.or(new Criteria(col, openTag+tmp.get(0)+"*", 2,false));
					}
				}
				else if(tmp!=null)
				{
					int len = tmp.size();
					for(int i=0; i<len; i++)
					{
						if(tmp.get(i).equals(("\""+noneString+"\"")) || tmp.get(i).equals(noneString))
						{
							if(cri == null)
								cri = new Criteria(col, null, 2);
							else
								cri = cri.or(new Criteria(col, null, 2));
						}
						else
						{
							if(cri == null)
							{
								cri = new Criteria(col, tmp.get(i)+"*", 2,false);
								cri = cri.or(new Criteria(col, openTag+tmp.get(i)+"*", 2,false));
							}
							else
							{
								// Every non-sentinel value adds its own pair of prefix patterns to
								// the or chain.
								cri = cri.or(new Criteria(col, tmp.get(i)+"*", 2,false));
								cri = cri.or(new Criteria(col, openTag+tmp.get(i)+"*", 2,false));
							}
						}
					}
				}
			}
			else if("6".equals(cri_name))	//end with
			{
				tmp = reportUtil.parseString(cd.value );
				if(tmp!=null && tmp.size()==1)
				{
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase()))
					{
						cri = new Criteria(col, null, 2, false);
					}
					else
					{
						// For example, abc gives "*abc" and "*abc</div>". Text followed by a
						// closing div also counts as ending with the value.
						cri = new Criteria(col, "*"+tmp.get(0), 2, false);
						cri = cri.or(new Criteria(col, "*"+tmp.get(0)+closeTag, 2, false));
					}
				}
				else if(tmp!=null)
				{
					int len = tmp.size();
					for(int i=0; i<len; i++)
					{
						if(tmp.get(i).equals(("\""+noneString+"\"")) || tmp.get(i).equals(noneString))
						{
							if(cri == null)
								cri = new Criteria(col, null, 2, false);
							else
								cri = cri.or(new Criteria(col, null, 2, false));
						}
						else
						{
							if(cri == null)
							{
								cri = new Criteria(col, "*"+tmp.get(i), 2, false);
								cri = cri.or(new Criteria(col, "*"+tmp.get(i)+closeTag, 2, false));
							}
							else
							{
								cri = cri.or(new Criteria(col, "*"+tmp.get(i), 2, false));
								cri = cri.or(new Criteria(col, "*"+tmp.get(i)+closeTag, 2, false));
							}
						}
					}
				}
			}
		}
		else if("Number".equals(type))
		{
			if("7".equals(cri_name))	//is
			{
				tmp = reportUtil.parseString(cd.value);
				if(tmp!=null && tmp.size()==1)
				{

					// A value with a colon goes through convertToMS and one with "MB" goes through
					// convertMBToBytes. The result replaces cd.value, so the converted number is
					// both compared and left in the caller's CriteriaDetails.
					if(cd.value.indexOf(":")>=0)
						cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
					else if(cd.value.indexOf("MB")>=0)
						cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
					
					if(noneString.equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase()))
						cri = new Criteria(col, null,0);
					else
						cri = new Criteria(col, cd.value,0);
				}
				else if(tmp!=null)
				{
					int len = tmp.size();
					// Several numbers are ored as given, with no time or MB conversion and no
					// sentinel handling.
					for(int i=0; i<len; i++)
					{
						if(cri == null)
							cri = new Criteria(col, tmp.get(i), 0, false);
						else
							cri = cri.or(new Criteria(col, tmp.get(i), 0, false));
					}
				}
			}
			else if("8".equals(cri_name))			//is not
			{
				tmp = reportUtil.parseString(cd.value );
				if(tmp!=null && tmp.size()==1)
				{
						
						if(cd.value.indexOf(":")>=0)
							cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
						else if(cd.value.indexOf("MB")>=0)
							cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
					
					
					if(noneString.equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase()))
						cri = new Criteria(col, null, 1);
					else
						cri = new Criteria(col, cd.value, 1);
				}
				else if(tmp!=null)
				{
					int len = tmp.size();
					for(int i=0; i<len; i++)
					{
						if(cri == null)
							cri = new Criteria(col, tmp.get(i), 1);
						else
							cri = cri.or(new Criteria(col, tmp.get(i), 1));
					}
				}
				// The null test is ored on after either path, so rows with no number also count as
				// "is not" matches.
				cri = cri.or(new Criteria(col, null, 0));
			}
			else if("contains".equals(cri_name))	//contain
			{
				tmp = reportUtil.parseString(cd.value );
				cri = new Criteria(col, "*"+tmp.get(0)+"*", 2);
				for(int i=1; i<tmp.size(); i++)
					cri = cri.or(col, "*"+tmp.get(i)+"*", 2);
			}
			else if("not contains".equals(cri_name))			//not contain
			{
				tmp = reportUtil.parseString(cd.value );
				cri = new Criteria(col, "*"+tmp.get(0)+"*", 3);
				for(int i=1; i<tmp.size(); i++)
					cri = cri.or(col, "*"+tmp.get(i)+"*", 3);
			}
			else if("start with".equals(cri_name))	//start with
			{
				tmp = reportUtil.parseString(cd.value );
				cri = new Criteria(col, "'"+tmp.get(0)+"*'", 2);
				for(int i=1; i<tmp.size(); i++)
					cri = cri.or(col, "'"+tmp.get(i)+"*'", 2);
			}
			else if("end with".equals(cri_name))	//end with
			{
				tmp = reportUtil.parseString(cd.value );
				cri = new Criteria(col, "'*"+tmp.get(0)+"'", 2);
				for(int i=1; i<tmp.size(); i++)
					cri = cri.or(col,"'*"+tmp.get(i)+"'" , 2);
			}
			else if("9".equals(cri_name))	//less than
			{
				
                // The same conversion runs for each comparison operator. It rewrites cd.value
                // before it becomes the bound of the Criteria.
                if(cd.value.indexOf(":")>=0)
                    cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
                else if(cd.value.indexOf("MB")>=0)
                    cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
            
				
				cri = new Criteria(col, cd.value, 7);
			}
			else if("10".equals(cri_name))
			{
				
                if(cd.value.indexOf(":")>=0)
                    cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
                else if(cd.value.indexOf("MB")>=0)
                    cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
            
			
			cri = new Criteria(col, cd.value, 6);
			}
			else if("12".equals(cri_name))
			{
				
                if(cd.value.indexOf(":")>=0)
                    cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
                else if(cd.value.indexOf("MB")>=0)
                    cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
            
			cri = new Criteria(col, cd.value, 5);
			}
			else if("13".equals(cri_name))	//greater equal
			{
				
                if(cd.value.indexOf(":")>=0)
                    cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
                else if(cd.value.indexOf("MB")>=0)
                    cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
            
			cri = new Criteria(col, cd.value, 4);
			}
		}
		else if("Date".equals(type))
		{
			if("20".equals(cri_name))	//is
			{
				if(noneString.equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase()))
					cri = new Criteria(col,null, 0);
				else
				{
                    // parseDate yields two bounds. Index 0 is used as the lower bound with
                    // comparator 4 and index 1 as the upper bound with comparator 6.
                    Long temp[]= reportUtil.parseDate(cd.value,isCustomView,isOldCustomView);
                    cri = new Criteria(col, temp[0], 4);
                    cri = cri.and(col, temp[1], 6);
                    // This block also requires the column to be neither 0 nor null, using
                    // comparator 1 for both. Unset dates therefore never fall inside a range.
                    Criteria scri = new Criteria(col, new Long(0L), 1);
                    scri = scri.and(col,null,1);
                    cri = cri.and(scri);
					// Afterwards cd.value holds the lower bound as a numeric string, not the text
					// the user entered.
					cd.value = temp[0].toString();
				}
			}
			else if("21".equals(cri_name))			//is not
			{
				if(noneString.equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase()))
					cri = new Criteria(col, null, 1);
				else
				{
                    Long temp[]= reportUtil.parseDate(cd.value,isCustomView,isOldCustomView);
                    // The inverse of "is": below the lower bound (comparator 7), above the upper
                    // bound (comparator 5), or null.
                    cri = new Criteria(col, temp[0], 7);
                    cri = cri.or(col, temp[1], 5);
                    Criteria scri = new Criteria(col, null, 0);
                    cri = cri.or(scri);
					cd.value = temp[0].toString();
				}
			}
			else if("22".equals(cri_name))			//Before
			{
				if(!(cd.value==null||cd.value.trim().equals("")))
				{
                    // "Before" compares against the lower bound from index 0, while "On or Before"
                    // below uses the upper bound from index 1. This lets the whole parsed period
                    // count as "on".
                    cd.value= reportUtil.parseDate(cd.value,isCustomView,isOldCustomView)[0].toString();
                    cri = new Criteria(col,cd.value, 7);
                    // Besides 0 and null, the value -1 is excluded too. The after-type branches
                    // below exclude only 0 and null.
                    Criteria scri = new Criteria(col, new Long(0L), 1);
                    scri = scri.and(col,null,1);
                    scri=scri.and(col,new Long(-1L),1);
                    cri = cri.and(scri);
				}
			}
			else if("24".equals(cri_name))			//On or Before
			{
				if(!(cd.value==null||cd.value.trim().equals("")))
				{
                    cd.value= reportUtil.parseDate(cd.value,isCustomView,isOldCustomView)[1].toString();
                    cri = new Criteria(col,cd.value, 6);
                    Criteria scri = new Criteria(col, new Long(0L), 1);
                    scri = scri.and(col,null,1);
                    scri=scri.and(col,new Long(-1L),1);
                    cri = cri.and(scri);
				}
			}
			else if("23".equals(cri_name))			//after
			{
				if(!(cd.value==null||cd.value.trim().equals("")))
				{
                    // "After" takes the upper bound from index 1, so anything inside the parsed
                    // period is not counted as after it.
                    cd.value= reportUtil.parseDate(cd.value,isCustomView,isOldCustomView)[1].toString();
                    cri = new Criteria(col,cd.value, 5);
                    Criteria scri = new Criteria(col, new Long(0L), 1);
                    scri = scri.and(col,null,1);
                    cri = cri.and(scri);
				}
			}
			else if("25".equals(cri_name))			//On or After
			{
				if(!(cd.value==null||cd.value.trim().equals("")))
				{
                    // "On or After" starts from the lower bound at index 0, so the parsed period
                    // itself is included.
                    cd.value= reportUtil.parseDate(cd.value,isCustomView,isOldCustomView)[0].toString();
                    cri = new Criteria(col,cd.value, 4);
                    Criteria scri = new Criteria(col, new Long(0L), 1);
                    scri = scri.and(col,null,1);
                    cri = cri.and(scri);
				}
			}
			else if("between".equals(cri_name))			//between
			{
                // The value must contain the text " to " between the two ends. Each end is used as
                // written, without parseDate.
                String temp[] = cd.value.split(" to ");
                cri = new Criteria(col, temp[0], 4);
                cri = cri.and(col, temp[1], 6);

			}
		}
		else if("Boolean".equals(type))
		{
			if(!(cd.value==null||cd.value.trim().equals("")))
			{
				if("18".equals(cri_name))			//is
				{
					// Matching is exact and case sensitive: only yes, no or the sentinel, bare or
					// in double quotes. Any other text leaves cri null.
					if("yes".equals(cd.value) || "\"yes\"".equals(cd.value))
						cri = new Criteria(col, Boolean.TRUE, 0);
					else if("no".equals(cd.value) || "\"no\"".equals(cd.value))
						cri = new Criteria(col, Boolean.FALSE, 0);
					else if(noneString.equals(cd.value) || ("\""+noneString+"\"").equals(cd.value))
						cri = new Criteria(col, null,0);
				}
				else if("19".equals(cri_name))		//is not
				{
					if("yes".equals(cd.value) || "\"yes\"".equals(cd.value))
					{
						// The null test is added with or because a null flag is neither true nor
						// false, so it counts as "is not yes".
						cri = new Criteria(col, Boolean.TRUE, 1);
						cri = cri.or(new Criteria(col,null,0));
					}
					else if("no".equals(cd.value) || "\"no\"".equals(cd.value))
					{
						cri = new Criteria(col, Boolean.FALSE, 1);
						cri = cri.or(new Criteria(col,null,0));
					}
					else if(noneString.equals(cd.value) || ("\""+noneString+"\"").equals(cd.value))
						cri = new Criteria(col, null, 1);
				}
			}
		}
		else
			throw new Exception("Unknown type !!!");
		return cri;
	}
    
    /**
     * The public entry always passes isFromAPI false, so the multi-valued sub module check below
     * is skipped.
     */
    public Join getJoin(Vector joinTables, int index) throws Exception {
        return getJoin(joinTables,index,false);
    }

    private Join getJoin(Vector joinTables, int index, boolean isFromAPI) throws Exception {
        // Passes an empty list, so for API calls every multi-valued table is left out of the join.
        return getJoin(joinTables, index, isFromAPI, new ArrayList());
    }

    /**
     * Returns null when the table is skipped or when its CRITERIA has no "=". Callers must
     * therefore expect null as well as a Join.
     */
    private Join getJoin(Vector joinTables, int index, boolean isFromAPI, ArrayList joinRequireSMList) throws Exception {
        Row td = (Row) joinTables.get(index);
        // CRITERIA is expected in the form alias.column=alias.column. For example,
        // "t1.ID=t2.REF_ID" splits into "t1.ID" for the base side and "t2.REF_ID" for the
        // referenced side.
        String[] tmp_cri = td.get("CRITERIA").toString().split("=");
        // for API calls, multi-valued sub modules are joined only when asked for
        if(isFromAPI && (Boolean) td.get("ISMULTIVALUE") && !joinRequireSMList.contains((Long) td.get("SUBMODULE_ID")))
            return null;
        if(tmp_cri.length==1)
            return null;
        Table ref = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());
        // Only the column after the first dot on the right side is kept. For example, "REF_ID"
        // from "t2.REF_ID". The referenced table alias comes from TABLE_ALIAS instead.
        String[] refcols = {tmp_cri[1].substring(tmp_cri[1].indexOf('.')+1)};
        String joinType = td.get("JOIN_TYPE").toString();
        // The text before the first dot on the left side names the base table. For example, "t1"
        // from "t1.ID".
        String base_alias = tmp_cri[0].substring(0, tmp_cri[0].indexOf('.')).trim();
        // find the row of the base table by its alias
        int len = joinTables.size();
        for(int i=0; i<len; i++)
        {
            // This reuses td, so after the loop it holds the matching base row rather than the row
            // at index.
            td = (Row) joinTables.get(i);
            if(td.get("TABLE_ALIAS").toString().trim().equals(base_alias))
                break;
        }
        Table base = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());
        String[] basecols = {tmp_cri[0].substring(tmp_cri[0].indexOf('.')+1)};
        // The join condition ties base alias.column to referenced alias.column with comparator 0.
        // The JOIN_TYPE text is mapped to a join type by getJoinType.
        Criteria joinCriteria = new Criteria(Column.getColumn(base.getTableAlias(), basecols[0]),
                Column.getColumn(ref.getTableAlias(), refcols[0]), 0);
        return new Join(base, ref, joinCriteria, getJoinType(joinType));
    }

    /**
     * Returns null when no summary column was chosen. Otherwise it returns a one-element list
     * describing that column.
     */
    private ArrayList getSummaryColumn(HttpServletRequest req, String summaryName, ResultSetMetaData rsm) throws Exception
    {
        ArrayList cols = null;
        // The request parameter carries a result set column index. Absent or "-1" means none.
        String col = req.getParameter(summaryName);
        if(!(col==null || col.equals("-1")))
        {
            // JDBC metadata indices start at 1. For example, "3" reads the name, label and class
            // name of the third result column.
            int column_index = Integer.parseInt(col);
            cols = new ArrayList(1);

            ColumnData cd = new ColumnData();
            cd.COLUMN_INDEX = column_index;
            cd.COLUMN_NAME = rsm.getColumnName(column_index);
            // The label, which may be an SQL alias, becomes the display name, while the column
            // name stays the raw one.
            cd.DISPLAY_NAME = rsm.getColumnLabel(column_index);
            cd.DATA_TYPE = rsm.getColumnClassName(column_index);
            cols.add(cd);
        }
        return cols;
    }

    public ByteArrayOutputStream generateSQLReport(HttpServletRequest req,String reportTitle, boolean recreate, Properties prop) throws Exception {
        // Uses a new DefaultReportCustomizer and marks the call as not coming from a custom
        // schedule.
        return generateSQLReport(req,reportTitle,recreate,prop,new DefaultReportCustomizer(),false);
    }

    public ByteArrayOutputStream generateSQLReport(HttpServletRequest req,String reportTitle, boolean recreate, Properties prop, DefaultReportCustomizer rendererClass, boolean fromCustomSchedule) throws Exception {
        // Fills in isApi false with no query and no report id. The Object result is cast, so
        // anything other than a ByteArrayOutputStream throws ClassCastException.
        return (ByteArrayOutputStream)generateSQLReport(req,reportTitle,recreate,prop,rendererClass,fromCustomSchedule,false,null,null);
    }

    /**
     * Builds the SQL report with customSource set to false.
     * @param req Holds the Request from UI
     * @param reportTitle report title for report
     * @param recreate passed on to the full overload
     * @param prop Holds property for building the report
     * @param rendererClass customizer used for the report
     * @param fromCustomSchedule whether called from a custom schedule
     * @param isApi executed from API call
     * @param query query of the report
     * @param reportId id of the report
     * @return the generated report
     * @throws Exception
     */
    public Object generateSQLReport(HttpServletRequest req, String reportTitle, boolean recreate, Properties prop, DefaultReportCustomizer rendererClass, boolean fromCustomSchedule, boolean isApi, String query, Long reportId) throws Exception {
    	return generateSQLReport(req,reportTitle,recreate,prop,rendererClass,fromCustomSchedule,isApi,query,reportId,false);
    }

	/**
	 * Builds the SQL report, passing false as the last flag of the full overload.
	 * @param req Holds the Request from UI
	 * @param reportTitle report title for report
	 * @param recreate passed on to the full overload
	 * @param prop Holds property for building the report
	 * @param rendererClass customizer used for the report
	 * @param fromCustomSchedule whether called from a custom schedule
	 * @param isApi executed from API call
	 * @param query query of the report
	 * @param reportId id of the report
	 * @param customSource whether the report uses a custom source
	 * @return the generated report
	 * @throws Exception
	 */
	public Object generateSQLReport(HttpServletRequest req, String reportTitle, boolean recreate, Properties prop, DefaultReportCustomizer rendererClass, boolean fromCustomSchedule, boolean isApi, String query, Long reportId,boolean customSource) throws Exception {
		// The eleven-argument overload does the actual work. All shorter overloads end here with
		// this trailing flag set to false.
		return generateSQLReport(req,reportTitle,recreate,prop,rendererClass,fromCustomSchedule,isApi,query,reportId,customSource,false);
	}
}
