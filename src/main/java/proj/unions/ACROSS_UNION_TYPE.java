/*
 * Maps channel codes to enum constants both ways: value() gives the numeric code, while castFrom
 * (text) and valueOf (int) look one up.
 */
package proj.unions;

public enum ACROSS_UNION_TYPE {
	
	ACROSS_UNION_TYPE_OFFICIAL(0), 
	ACROSS_UNION_TYPE_UC(80001);//新增加渠道必须加元素，还需修改castFrom()和valueOf()方法

	private int value = 0;

	private ACROSS_UNION_TYPE(int value) {
		this.value = value;
	}

	public int value() {
		return this.value;
	}

	public static ACROSS_UNION_TYPE castFrom(String which){
		if ("0".equals(which)) {
			return ACROSS_UNION_TYPE_OFFICIAL;
		}else if ("80001".equals(which)) {
			return ACROSS_UNION_TYPE_UC;
		}
		
		// Any unmatched input, e.g. "12", resolves to OFFICIAL rather than null.
		return ACROSS_UNION_TYPE_OFFICIAL;
	}
	
	public static ACROSS_UNION_TYPE valueOf(int which) {
		switch (which) {
	        case 0:
	            return ACROSS_UNION_TYPE_OFFICIAL;
	        case 80001:
	            return ACROSS_UNION_TYPE_UC;
	    }
	    return ACROSS_UNION_TYPE_OFFICIAL;
	}
}
