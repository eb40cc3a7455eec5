/*
 * Stores values under a row key and a column key as a map of rows, each row a map of column to
 * value, with separate ordered row and column key sets that set the order used by slicing and
 * toString. put adds to both key sets, while removals take a row key out but leave column keys in
 * place. The slice and partition methods build new matrices: columnSlice copies cell references
 * with put, while rowSlice(Set) puts this matrix's own row maps into the result, so the two
 * matrices share those rows. deepCopy rebuilds a matrix and clones each value where the value's
 * class allows it.
 */
package com.pelbetor.seattle.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HashMatrix<RK,CK,V>
{
   /**
    * Value put into new cells by the three-argument constructor and by the two-argument put; when
    * it is a Set, List or Map, each read swaps in a fresh empty instance.
    */
   private V                    mInitialCellValue;
   /**
    * A cell missing from a row map is absent, which is not the same as a cell holding null; a
    * null-valued cell still counts in size and containsColumnKey.
    */
   private Map<RK,Map<CK,V>>    mInternalMatrix = new HashMap<RK,Map<CK,V>>();
   /**
    * Row keys in display and slicing order; every mutator here keeps it matching the row keys of
    * the internal map.
    */
   private AmgnOrderedSet<RK>   mOrderedRowKeys = new AmgnOrderedSet<RK>();
   /**
    * Column keys gathered from every row; they stay here after their last cell is removed.
    */
   private AmgnOrderedSet<CK>   mOrderedColumnKeys = new AmgnOrderedSet<CK>();

   private static final Debug   debug    = Debug.getInstance();

   public HashMatrix()
   {	   
   }

   /**
    * Every row and column pair gets a null cell, so size is the product of the two set sizes.
    */
   public HashMatrix(Set<RK> rowKeys, Set<CK> columnKeys)
   {
	   setDefaults(rowKeys,columnKeys,null);
   }
   
   public HashMatrix(Set<RK> rowKeys, Set<CK> columnKeys, V initialCellValue)
   {
	   setDefaults(rowKeys,columnKeys,initialCellValue);
   }
 
   /**
    * Fills the full grid of rows by columns, reading the initial value once per cell, so a
    * collection initial value gives each cell its own instance; for example rows {a,b} and columns
    * {x} with an empty list give two separate lists.
    */
   private void setDefaults(Set<RK> rowKeys, Set<CK> columnKeys, V initialCellValue)
   {
	   setInitialCellValue(initialCellValue);
	   
	   for(RK rowKey : rowKeys)
	   {
		   Map<CK,V> mCols = new HashMap<CK,V>();
		   
		   for(CK columnKey : columnKeys)
		   {
			   mCols.put(columnKey, getInitialCellValue());
		   }
		   
		   mInternalMatrix.put(rowKey,mCols);		   		   
	   }
	   
	   if (CollectionUtil.isSet(rowKeys))
	   {
		   mOrderedRowKeys.addAll(rowKeys);
	   }
	   
	   if (CollectionUtil.isSet(columnKeys))
	   {
		   mOrderedColumnKeys.addAll(columnKeys);
	   }
   }

   /**
    * Only the key order changes, which affects rowKeySet iteration, slices and toString; the
    * stored cells are untouched.
    */
   public void orderRowKeys(Comparator<RK> comparator)
   {
	   mOrderedRowKeys.sort(comparator);
   }
   
   public void orderColumnKeys(Comparator<CK> comparator)
   {
	   mOrderedColumnKeys.sort(comparator);
   }
   
   /**
    * If the initial value is a Set, List or Map, the field is replaced by a new empty instance
    * from the public no-arg constructor. A missing constructor throws RuntimeException.
    */
   public V getInitialCellValue()
   {
	   if (null != mInitialCellValue)
	   {
		   Class<? extends Object> c           = mInitialCellValue.getClass();
		   
		   if(  mInitialCellValue instanceof Set 
			 || mInitialCellValue instanceof List 
			 || mInitialCellValue instanceof Map )
		   {
				try 
				{
					Class<?>[] cArgs = new Class<?>[0];
					Object[]   args  = new Object[0];
					// The field itself is replaced, so the instance just handed out stays with its
					// cell and the next call builds another.
					mInitialCellValue = (V) c.getConstructor(cArgs).newInstance(args);
				} 
				catch (Exception e) 
				{
					throw new RuntimeException(e);
				}
		   }
	   }

	   return mInitialCellValue;
   }

   public void setInitialCellValue(V pInitialCellValue)
   {
		this.mInitialCellValue = pInitialCellValue;
   }
   
   public boolean isEmpty()
   {
	   return mInternalMatrix.isEmpty();
   }
   
   public void clear()
   {
	   mInternalMatrix.clear();
	   mOrderedRowKeys.clear();
	   mOrderedColumnKeys.clear();
   }
   
   public boolean containsRowKey(Object rk)
   {
	   // Checks the ordered key set rather than the map.
	   return mOrderedRowKeys.contains(rk);
   }
   
   public boolean containsColumnKey( Object rk, Object ck )
   {
	   boolean r = false;
	   
	   // Assumes every ordered row key has a row map, so get cannot return null here.
	   if (mOrderedRowKeys.contains(rk))
	   {
		   r = mInternalMatrix.get(rk).containsKey(ck);
	   }

	   return r;
   }

   public boolean containsValue(Object value)
   {
	   boolean b = false;
	   
	   Collection<Map<CK,V>> rows = mInternalMatrix.values();
	   for(Map<CK,V> row : rows)
	   {
		   if (null != row && row.containsValue(value))
		   {
			   b = true;
			   break;
		   }
	   }
	   
	   return b;
   }
   
   @SuppressWarnings("unchecked")
   public static HashMatrix deepCopy(HashMatrix src)
   {
	   HashMatrix hm = new HashMatrix();
	   
	   hm.mOrderedRowKeys.addAll(src.rowKeySet());
       hm.mOrderedColumnKeys.addAll(src.columnKeySet());

       try 
       {	   
			Class<?>[] methodArgs;
			Object[]   methodArgValues;
			methodArgs       = new Class<?>[0];
			methodArgValues  = new Object[0];
	   		boolean         isCloneable; 
	   		
	   		for(Object rowKey : hm.mOrderedRowKeys)
	   		{
	   			Object       rk = new Object();
	   			rk = rowKey;
	   			hm.mInternalMatrix.put(rk, new HashMap());
	   			
	   			for(Object colKey : hm.mOrderedColumnKeys)
	   			{
		   			Object       ck = new Object();
		   			ck = colKey;

	   				Object       o        = src.get(rk, ck);
	   				Object       oCopy    = null;
	   				
	   				// Empty cells are not copied.
	   				if (null != o)
	   				{   					
	   					Class<? extends Object> c        = o.getClass();	   					
	   					String name = c.getName();
	   					debug.msg(DebugLevel.VERBOSE, "c=" + c + ", name=" + name);
	   					
	   					// Fall back to the original object when it can't be cloned.
	   					oCopy = o;
	   					Method       m        = null;
	   					Constructor<? extends Object> constructor = null;
	   					isCloneable           = true;	
	   					
	   					try
	   					{
	   						// getMethod finds only public methods, so both a public clone and a
	   						// public no-arg constructor must exist; if either is missing the
	   						// original reference is kept.
	   						m = c.getMethod("clone",methodArgs);
	   						constructor = c.getConstructor(methodArgs);
	   						oCopy = constructor.newInstance(methodArgValues);		   					
	   					}
   					
	   					catch (NoSuchMethodException ex)
	   					{
	   						isCloneable = false;
	   						Object       o2 = new Object();
	   						o2 = o;
	   					}
		   					
	   					if (isCloneable)
	   					{
	   						// An exception thrown here reaches the outer catch and stops all
	   						// copying that remains.
	   						oCopy = m.invoke(o,methodArgValues);
	   					}

	   					hm.put(rk,ck,oCopy);
	   				}
	   			}
	   		}

		} 
	   catch (Exception e) 
	   {
			// Any failure other than a missing method ends the copy early, and the partly filled
			// matrix is still returned.
			e.printStackTrace();
		}
		
		return hm;
	}
   	   
   /**
    * Returns null for an unknown row, a missing cell or a null-valued cell alike.
    */
   public V get( RK rk, CK ck )
   {
       V v = null;
       
       Map<CK,V> mCols = mInternalMatrix.get(rk);
                
       if ( null != mCols) v = mCols.get(ck);

       return v;
   }
  
   public Set<CK> columnKeySet()
   {
	   // Returns the live key set, so changes to it change this matrix's column order; rowKeySet
	   // works the same way.
	   return mOrderedColumnKeys;
   }

   public Map<CK,V> getRow(RK rk)
   {
	   Map<CK,V> r = null;
	   
	   if (mInternalMatrix.containsKey(rk))
	   {
		   // A read-only view of the live row, so later puts to this row show through it.
		   r = Collections.unmodifiableMap(mInternalMatrix.get(rk));
	   }
	   
	   return r;
   }

   /**
    * Returns null for an unknown column key; rows that lack the cell map to null, and the result
    * has no row order.
    */
   public Map<RK,V> getColumn(CK ck)
   {
	   Map<RK,V> r = null;
	   
	   if (columnKeySet().contains(ck))
	   {
		   r = new HashMap<RK,V>();
		   
		   for(RK rowKey : mInternalMatrix.keySet())
		   {
			   r.put(rowKey,get(rowKey,ck));
		   }
	   }	   
	   
	   if ( null != r)
	   {
		   r = Collections.unmodifiableMap(r);
	   }
	   
	   return r;
   }
   
   public Set<RK> rowKeySet()
   {
	   return mOrderedRowKeys;
   }
   
   /**
    * Puts the initial cell value, so a collection initial value gives this cell its own instance.
    */
   public V put( RK rk, CK ck )
   {	   
	   return put(rk,ck,getInitialCellValue());
   }
   
   public V put( RK rk, CK ck, V v )
   {
	   if (mInternalMatrix.containsKey(rk))
	   {
	       mInternalMatrix.get(rk).put(ck,v);
	   }
	   else
	   {
		   Map<CK,V> mCols = new HashMap<CK,V>();
		   mCols.put(ck, v);
		   mInternalMatrix.put(rk, mCols);
	   }
	   
	   mOrderedRowKeys.add(rk);
	   mOrderedColumnKeys.add(ck);

	   // Reads the cell back, so the result is v itself.
	   return get(rk,ck);
   }
   
   public Map<CK,V> remove ( RK rk )
   {
		// Only the row goes; its column keys stay in the column key set.
		mOrderedRowKeys.remove(rk);

	   // Row removal
       return mInternalMatrix.remove(rk);
   }

   /**
    * Removing the last cell also drops the row: if row a holds only x, remove(a,x) takes a out of
    * rowKeySet while x stays in columnKeySet.
    */
   public V remove ( RK rk, CK ck )
   {
	   V r = null;

	   if (mInternalMatrix.containsKey(rk))
	   {
		   Map<CK,V> mCols = mInternalMatrix.get(rk);
		   
		   if (null != mCols)
		   {
			   r = mCols.remove(ck);
			   
			   // Wipe out row if no cols remain.
			   if (mCols.isEmpty()) 
			   {
				   mInternalMatrix.remove(rk);
				   mOrderedRowKeys.remove(rk);
			   }
		   }
	   }
	   
	   return r;
   }
   
   // A null row counts as one cell.
   public int size()
   {
	   // Counts every stored cell, null values included.
	   int count = 0;
	   
	   Collection<Map<CK, V>> c = mInternalMatrix.values();
	   for(Map<CK, V> m : c)
	   {
		   if (null == m)
		   {
			   count ++;
		   }
		   else
		   {
			   count += m.size();
		   }
	   }
	   return count;
   }
   
   public HashMatrix<RK,CK,V> columnSplice(Set<CK> cCols)
   {  
	   return columnSlice(cCols);
   }
   
   // Columns are intersected.
   // Row keys with no matching columns are omitted.
   public HashMatrix<RK,CK,V> columnSlice(Set<CK> cCols)
   {  
	  // Special case - protect against null set.
	  if( null == cCols) return null;
	  
      HashMatrix<RK,CK,V> r = new HashMatrix<RK,CK,V>();
      
      for (RK rk : mOrderedRowKeys)
      {
    	  Map<CK,V> mCols = mInternalMatrix.get(rk);
    	  
    	  if (null != mCols)
    	  {
    		  for (CK ck : cCols)
    		  {
    			  if (mCols.containsKey(ck))
    			  {
    				  r.put(rk,ck,mCols.get(ck));
    			  }
    		  }
    	  }
      }
       
      return r;
   }

   public HashMatrix<RK,CK,V> rowSplice(Set<RK> cRows)
   {  
	   return rowSlice(cRows);
   }
   
   /**
    * Result rows are this matrix's own row maps, so a cell changed through either matrix shows in
    * both; unknown keys in cRows are skipped.
    */
   public HashMatrix<RK,CK,V> rowSlice(Set<RK> cRows)
   {  
	   // Special case - protect against null set.
	   if( null == cRows) return null;
	   
	   HashMatrix<RK,CK,V> r                = new HashMatrix<RK,CK,V>();
	      
	   Set<RK>             matchingRowKeys  = new HashSet<RK>();
	   Set<CK>             matchingColKeys  = new HashSet<CK>();

	   
	   for (RK rk : cRows)
	   {
		   if (mInternalMatrix.containsKey(rk))
		   {
			   r.mInternalMatrix.put(rk,mInternalMatrix.get(rk));
			   matchingRowKeys.add(rk);
		       matchingColKeys.addAll(mInternalMatrix.get(rk).keySet());
		   }
	   }
	   
	   for(RK rk : mOrderedRowKeys)
	   {
		   if (matchingRowKeys.contains(rk))
		   {
			   r.mOrderedRowKeys.add(rk);
		   }
	   }
	   
	   for(CK ck : mOrderedColumnKeys)
	   {
		   if (matchingColKeys.contains(ck))
		   {
			   r.mOrderedColumnKeys.add(ck);
		   }
	   }
	     
	   return r;
   }
   
   /**
    * Returns null when the column key is unknown; vpred receives null for rows that lack the cell.
    */
   public HashMatrix<RK,CK,V> rowSlice(CK ck, ValueFilter<V> vpred)
   {
	   HashMatrix<RK,CK,V> r        = null;   
	   Set<RK>         cRows    = new AmgnOrderedSet<RK>();
	   
	   if (mOrderedColumnKeys.contains(ck))
	   {
		   for(RK rk : mOrderedRowKeys)
		   {
			   Map<CK,V> colMap = mInternalMatrix.get(rk);
			   V v = colMap.get(ck);
			   if (vpred.accept(v)) cRows.add(rk);
		   }
		   
		   r = this.rowSlice(cRows);
	   }
	   
	   return r;
   }

   public HashMatrix<RK,CK,V> rowSlice(CK ck, V v)
   {
	   HashMatrix<RK,CK,V> r        = null;   
	   Set<RK>         cRows    = new AmgnOrderedSet<RK>();
	   
	   if (mOrderedColumnKeys.contains(ck))
	   {
		   for(RK rk : mOrderedRowKeys)
		   {
			   Map<CK,V> colMap = mInternalMatrix.get(rk);
			   V vCell = colMap.get(ck);
			   if (null != vCell)
			   {
				   // A null v matches rows whose cell is null or missing; for example v=null with
				   // a{x=1} and b{} selects only b.
				   if (null != v && v.equals(vCell)) cRows.add(rk);			   
			   }
			   else
			   {
				   if (null == v) cRows.add(rk);	
			   }
		   }
		   
		   r = this.rowSlice(cRows);
	   }
	   
	   return r;
   }
   
   /**
    * Groups rows by their distinct values in column ck, null included; each group is a rowSlice
    * and so shares its rows with this matrix. An unknown column gives an empty map.
    */
   public Map<V,HashMatrix<RK,CK,V>> partition(CK ck)
   {
	   Set<V>                          part  = new HashSet<V>();
       Map<V,HashMatrix<RK,CK,V>>      r     = new HashMap<V,HashMatrix<RK,CK,V>>();
       Set<RK>                         mRows = new AmgnOrderedSet<RK>();
       
	   if (mOrderedColumnKeys.contains(ck))
	   {
		   for(RK rk : mOrderedRowKeys)
		   {
			   Map<CK,V> colMap = mInternalMatrix.get(rk);
			   V v = colMap.get(ck);
			   part.add(v);
		   }
	   }
	   
	   for(V v : part)
	   {
		   r.put(v, this.rowSlice(ck,v));
	   }
	
	   return r;
   }

   public boolean equals(Object hm)
   {
	   // Compares cells only: key order, the initial value and column keys without cells are
	   // ignored.
	   return hm instanceof HashMatrix && mInternalMatrix.equals(((HashMatrix<?,?,?>) hm).mInternalMatrix);
   }	
   
   public int hashCode()
   {
		return mInternalMatrix.hashCode();
	}
   
   /**
    * Writes one line per row in row order, listing only the columns that row holds in column
    * order, with each later cell on its own indented line.
    */
   public String toString()
   {
	   StringBuilder mat = new StringBuilder();
	   
	   mat.append("{");
	   
	   if (null != mOrderedRowKeys)
	   {
		   int i = 0;
		   for(RK rk : mOrderedRowKeys)
		   {
			   if (0<i)
			   {
				   mat.append(" ");
			   }

			   mat.append( rk + "={");

			    Map<CK,V> cols = mInternalMatrix.get(rk);
			    int j = 0;
			    for(CK ck : mOrderedColumnKeys)
			    {		
			    	if (cols.containsKey(ck))
			    	{
			    		if (0<j)
			    		{
			    			mat.append("\n   " + StringUtil.catCharNTimes(' ',rk.toString().length()));		    			
			    		}
			    		mat.append( ck + "=" + cols.get(ck));	
					    j++;	            	
			    	}
			    }
	        
			    mat.append("}\n");
			    i++;
			}
	    }
	    
	    mat.append("}\n");
       
	    return mat.toString();
   }
   
}
