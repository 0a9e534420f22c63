/*
 * Plain holder for a camera's name and address, both empty strings until set.
 */
package app.cysarex;

public class CameraInfo {

	private String address="";
	private String name="";

	public void setName( String name ){
		this.name = name;
	}

	public void setAddress( String address ){
		this.address = address;
	}

	public String getName(){
		return this.name;
	}

	public String getAddress(){
		return this.address;
	}
}
