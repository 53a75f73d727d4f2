/*
 * Holds the outcome of an operation: a result code with its description, a map of named values and
 * an ordered list of clues. isSuccess compares the code with a success value that all instances
 * share, and clear resets one object so it can be reused.
 */
package bririvio.template;

import java.util.ArrayList;
import java.util.HashMap;

public class Result {
    /**
     * Static and not final, so setSuccessValue replaces it for every Result, and isSuccess on
     * results set earlier is then judged against the new code.
     */
    public static String R_SUCCESS = "1000";
    public static String RD_SUCCESS = "success";
    String result;
    String resultDesc;
    HashMap<String, Object> resultMap = new HashMap<String, Object>();
    ArrayList<Object> clues = new ArrayList<Object>();
    
    public void setSuccessValue(String value){
    	R_SUCCESS = value;
    }
    public void setSuccess(){
        result = R_SUCCESS;
        resultDesc = RD_SUCCESS;
    }
    /**
     * A null result gives false, because equals is called on the success code.
     */
    public boolean isSuccess(){
        return R_SUCCESS.equals(result);
    }
    public String getResult() {
        return result;
    }
    public void setResult(String result) {
        this.result = result;
    }
    public String getResultDesc() {
        return resultDesc;
    }
    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }
    public HashMap<String, Object> getResultMap() {
        return resultMap;
    }
    public void setResultMap(HashMap<String, Object> resultMap) {
        this.resultMap = resultMap;
    }
    public ArrayList<Object> getClues(){
        return clues;
    }
    public void setClues(ArrayList<Object> clues){
        this.clues = clues;
    }
    public void put(String key, Object value) {
        resultMap.put(key, value);
    }
    /**
     * A missing key makes get return null, so calling toString on it throws NullPointerException.
     */
    public String getString(String key){
    	return resultMap.get(key).toString();
    }
    public Object get(String key){
        return resultMap.get(key);
    }
    public void addClue(Object clue){
        clues.add(clue);
    }
    /**
     * Empties the existing map and list rather than replacing them, so references taken earlier
     * from getResultMap or getClues are emptied too.
     */
    public void clear(){
        setResult(null);
        setResultDesc(null);
        resultMap.clear();
        clues.clear();
    }
    public String toString(){
        return String.format("result=%s, resultDesc=%s, %s" , getResult(), getResultDesc(), getResultMap());
    }
}
