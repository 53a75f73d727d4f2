/*
 * Status contract shared by checker and listener: ACTIVE/STANDBY constants and default methods for
 * subclasses to override.
 */
package bririvio.process.as;

public abstract class ActiveStandbyManager {

    public  static final String ACTIVE = "ACTIVE";
    public  static final String STANDBY = "STANDBY";

	public  String getStatus() {
		return "unimplemented";
	}
	public  int changeStatusToActive() {

		return 0;
	}

	public  int changeStatusToStandby() {

		return 0;
	}


}
