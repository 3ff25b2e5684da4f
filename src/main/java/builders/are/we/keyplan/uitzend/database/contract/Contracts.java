/*
 * Holds the fully qualified class names of fourteen contracts in one public static list, covering
 * the Pm, Rm, Setting, Tm and User contracts.
 */
package builders.are.we.keyplan.uitzend.database.contract;

import java.util.ArrayList;

public final class Contracts {

	/**
	 * Filled by an instance initializer of an anonymous ArrayList subclass when the class loads;
	 * the list order follows the add calls.
	 */
	public static final ArrayList<String> CONTRACTS = new ArrayList<String>() {{
		add( PmGroupContract.class.getName() );
		add( PmLocationContract.class.getName() );
		add( PmObjectContract.class.getName() );
		add( PmSubgroupContract.class.getName() );

		add( RmDepartmentContract.class.getName() );
		add( RmEmployeeContract.class.getName() );
		add( RmEmployeeDepartmentContract.class.getName() );
		add( SettingContract.class.getName() );
		add( TmPhotoContract.class.getName() );
		add( TmTaskContract.class.getName() );
		add( TmTaskTaskTypeContract.class.getName() );
		add( TmTaskTimeRegistrationContract.class.getName() );
		add( TmTaskTypeContract.class.getName() );
		add( UserContract.class.getName() );
	}};

}
