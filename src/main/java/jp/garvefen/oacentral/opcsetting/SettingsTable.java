/*
 * Holds a named table of sections, each a map from key to value, kept in the order in which
 * sections were first added. It also keeps a list of int setting values tied to the table.
 * putValue creates a section on first use and adds or replaces a key in it. getSection and indexOf
 * address sections by that insertion position, and getSectionNames returns names in the same
 * order.
 */
package jp.garvefen.oacentral.opcsetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * セクションとキーと値を保持するためのクラス
 */
public class SettingsTable {
	/** テーブル名 */
	private String name = "";
	/** 連想配列セクションキー、値 */
	private LinkedHashMap<String,Map<String,String>> sections= new LinkedHashMap<String,Map<String,String>>();
	/** このテーブルを使用する設定値 */
	private List<Integer> intValues = new ArrayList<Integer>();
	/**
	 * テーブル名を設定する
	 * @param name テーブル名前
	 */
	public void setName( String name ) {
		this.name = name;
	}

	/**
	 * この連想配列を参照する設定値のリストを返す
	 * @return この連想配列を参照する設定値のリスト
	 */
	public List<Integer> getIntValues()
	{
		return intValues;
	}
	/**
	 * テーブル名を返す
	 * @return テーブル名
	 */
	public String getName()
	{
		return name;
	}
	/**
	 * このテーブルを参照する設定値を追加する
	 * @param intValue 設定値
	 */
	public void addIntValue( int intValue )
	{
		intValues.add( intValue );
	}
	/**
	 * セクションの連想配列を返す
	 * @param index インデックス
	 * @return セクションの連想配列
	 */
	public Map<String, String> getSection( int index )
	{
		Map<String,String> emptyMap = new HashMap<String,String>();
		// An index at or past the end returns a new empty map instead of throwing. For example,
		// with 2 sections, index 2 gives an empty map.
		if(sections.size() <= index) {
			return emptyMap;
		}
		// The entry set is copied into a list on each call to reach the index-th section, so the
		// cost grows with the number of sections.
		ArrayList<Entry<String, Map<String,String>>> sectionEntries = new ArrayList<Entry<String, Map<String,String>>>(sections.entrySet());
		return sectionEntries.get(index).getValue();
	}
	/**
	 * 設定値を追加する
	 * @param section セクション名前
	 * @param key 設定キー
	 * @param value 設定値
	 */
	public void putValue(String section, String key, String value ) {
		Map<String,String> sectionMap;
		if ( sections.containsKey( section ) ) {
			sectionMap = sections.get(section);
		}
		else {
			sectionMap = new HashMap<String,String>();
		}
		sectionMap.put(key,value);
		// Putting an existing section again keeps its original position, because LinkedHashMap
		// keeps insertion order when a key is reinserted.
		sections.put( section, sectionMap );
	}
	/**
	 * 指定キーに指定値を持つセクションの位置を返す
	 * @param key 設定キー
	 * @param value 設定値
	 * @return セクションの位置、無い場合は -1
	 */
	public int indexOf(String key, String value) {
		int index = 0;
		for (Map<String,String> section : sections.values()) {
			// A section that lacks the key returns null and simply does not match, so value must
			// be non-null. With sections a{k=1} and b{k=2}, indexOf("k","2") returns 1.
			if (value.equals(section.get(key))) {
				return index;
			}
			index++;
		}
		return -1;
	}
	/**
	 * セクション名前リストを返す
	 * @return セクション名前リスト
	 */
	public List<String> getSectionNames( ) {
		List<String> sectionNames = new ArrayList<String>();
		List<Entry<String, Map<String,String>>> sectionEntries= new ArrayList<Entry<String, Map<String,String>>>(sections.entrySet());
		for( int i = 0 ; i < sectionEntries.size() ; i++) {
			sectionNames.add( sectionEntries.get(i).getKey() );
		}
		return sectionNames;
	}
}
