package misaren.util;

/**
 * Integer array with common operations 
 * 
 *
 */
public class IntArray {
    private int value[]; //the intarray
    private int n; //the dimension
         
    public IntArray(int n){ //create new and initialize to 0 (Java does this)
        this.n=n;
        value = new int[n];     
    }
    /**
     * The given array is wrapped, not copied, so changes are seen both here and by the caller.
     */
    public IntArray(int[] values) {
    	this.n = values.length;
    	this.value = values;
    }
    public int getElement(int i){ //get element of Array
        return value[i];       
    }
    public int getDim(){ //get dimension of Array
        return n;       
    }
    public int getSum(){ //get sum of values
    	int sum = 0;
    	
        for (int i=0; i<n; i++)
           sum += value[i];
        
        return sum;       
    }
    /**
     * Mismatched lengths give 0 instead of an exception.
     */
    public float weightedSum(float[] weight) {
    	if (n != weight.length) {
    		return 0.0f;
    	} else {
    		float sum = 0;
    		
            for (int i=0; i<n; i++)
               sum += value[i] * weight[i];
            
            return sum;       
    	}
    }
    /**
     * Sums every m-th element from i % m; with n=24, m=12 and i=3 this is value[3] + value[15].
     */
    public int getElmtMod(int i, int m) {
    	int sum = 0;
    	
    	for (int j = i % m; j < n; j += m)
    		sum += value[j];
    	
    	return sum;
    }
    public void setElement(int el, int val){ //sets an element in the array
        value[el]=val;       
    }
    
    public void setAllElements(int val) {
    	for (int i=0; i<n; i++)
    		value[i]=val;
    }
    public void incrementElement(int el){ //increments a concrete element 
        value[el]++;       
    }
    public void addToElement(int el, int val){ //adds a value to a concrete element 
        value[el] += val;       
    }
    public void decrementElement(int el){ //decrements, but never beyond 0
        if(value[el]>0)
            value[el]--;
    }
    /**
     * addList must have at least n elements; each result is clamped at zero.
     */
    public void addList(IntArray addList) { //adds one list to another (with limit 0)
    	for(int i=0;i<n;i++)
    		value[i] = Math.max(0, value[i]+addList.value[i]);
    }
    /**
     * delList must have at least n elements; each result is clamped at zero.
     */
    public void subtractList(IntArray delList) { //subtracts one list from another (with limit 0)
    	for(int i=0;i<n;i++)
    		value[i] = Math.max(0, value[i]-delList.value[i]);
    }
    public void decrementAllElements() {
    	for(int i=0; i<n; i++)
    		this.decrementElement(i);
    }
    public boolean isZero(int el){ //checks if an element is zero
        if(value[el]==0)
            return true;
        return false;       
    }
    /**
     * A deep copy, unlike the constructor that takes an array.
     */
    @Override
    public IntArray clone() { //clones a list
    	IntArray cloned=new IntArray(n);
    	for(int i=0; i<n; i++)
    		cloned.setElement(i,this.getElement(i));
    	return cloned;
    }
    public String printString() {
    	String str=new String();
        // Needs n of at least 1, because value[0] is read directly.
        str="{"+value[0];
        for(int i=1;i<n;i++){
            str=str+","+value[i];
        }
        str=str+"}";
        return str;
    }
    /**
     * Needs m of at least 1; each entry is the sum of one residue class mod m.
     */
    public String printString(int m) {
    	String str=new String();
        int[] temp= new int[m];
        
        for (int i=0; i<m; i++)
        	temp[i]= this.getElmtMod(i,m);
        
        str = "{"+temp[0];
        for(int i=1;i<m;i++){
            str=str+","+temp[i];	
        }
        str=str+"}";
        return str;
    }
    /**
     * Rotates the weights by bias with a fixed modulus of 12, so it expects 12 weights. With bias
     * 2, weight[0] moves to position 2 and weight[11] to position 1.
     */
    public float weightedSum(float[] weight, int bias) {
    	float[] newWeight = new float[weight.length];

    	for (int i=0; i<newWeight.length; i++)
    		newWeight[(i+bias)%12] = weight[i];

    	return weightedSum(newWeight);
    }
}
