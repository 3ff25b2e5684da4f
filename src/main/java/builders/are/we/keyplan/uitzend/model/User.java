/*
 * Builds a user model from a cursor row, adding location, department and employee columns on top
 * of the fields the base user reads. fillBy turns comma separated id lists into int arrays, which
 * the manager checks, department display, location list and counts then read. The full name is
 * built on first use and cached. Equality and hashing combine a Gson JSON rendering of the object
 * with the extra id arrays.
 */
package builders.are.we.keyplan.uitzend.model;

import android.database.Cursor;
import android.text.TextUtils;

import builders.are.we.keyplan.uitzend.model.base.BaseUser;
import builders.are.we.waf.GsonBuilder;
import builders.are.we.waf.libraries.utils.ArrayUtils;
import builders.are.we.waf.model.MeInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class User extends BaseUser implements MeInterface {
    private Integer mRmEmployeeId;
    private Integer mPmLocationId;
    /**
     * Every location id loaded for the user; fillBy reuses this same array as the filtered list
     * when no filter is stored.
     */
    private int[] mAllPmLocationIds;
    /**
     * The filtered subset of location ids; after fillBy it is either the stored filter or the
     * mAllPmLocationIds instance itself.
     */
    private int[] mFilteredPmLocationIds;
    private int[] mDepartmentIds;
    private int[] mManagedDepartmentIds;
    /**
     * Sorted alphabetically in fillBy, so getDisplayDepartments lists titles in that order.
     */
    private String[] mDepartmentTitles;

    public User(Cursor cursor) {
        super(cursor);
    }

    public User(Cursor cursor, String prefix) {
        super(cursor, prefix);
    }


    /**
     * Reads the base columns first, then each extra column named prefix plus the column name. A
     * column is read only when getColumnIndex returns a value above zero; otherwise the field
     * keeps whatever it held before.
     */
    @Override
    protected void fillBy(Cursor cursor, String prefix) {
        super.fillBy(cursor, prefix);

        int allPmLocationIdsIndex = cursor.getColumnIndex(prefix + "AllPmLocationIds");
        if (allPmLocationIdsIndex > 0)
            this.mAllPmLocationIds = ArrayUtils.commaSeparatedIdsToArray(cursor.getString(allPmLocationIdsIndex));

        // This must run after the all-ids column is read, because the fallback below copies that
        // array reference when the filter is missing or empty.
        int filteredPmLocationIdsIndex = cursor.getColumnIndex(prefix + "FilteredPmLocationIds");
        if (filteredPmLocationIdsIndex > 0)
            this.mFilteredPmLocationIds = ArrayUtils.commaSeparatedIdsToArray(cursor.getString(filteredPmLocationIdsIndex));
        // Without a filter, all locations apply
        if (this.mFilteredPmLocationIds == null || this.mFilteredPmLocationIds.length == 0)
            this.mFilteredPmLocationIds = this.mAllPmLocationIds;

        int rmEmployeeIdIndex = cursor.getColumnIndex(prefix + "RmEmployeeId");
        if(rmEmployeeIdIndex > 0) {
            this.mRmEmployeeId = cursor.getInt(rmEmployeeIdIndex);
        }

        int departmentIdsIndex = cursor.getColumnIndex(prefix + "DepartmentIds");
        if (departmentIdsIndex > 0)
            this.mDepartmentIds = ArrayUtils.commaSeparatedIdsToArray(cursor.getString(departmentIdsIndex));

        int managedDepartmentIdsIndex = cursor.getColumnIndex(prefix + "ManagedDepartmentIds");
        if (managedDepartmentIdsIndex > 0)
            this.mManagedDepartmentIds = ArrayUtils.commaSeparatedIdsToArray(cursor.getString(managedDepartmentIdsIndex));

        int departmentTitlesIndex = cursor.getColumnIndex(prefix + "DepartmentTitles");
        if (departmentTitlesIndex > 0) {
            String departments = cursor.getString(departmentTitlesIndex);
            // A null column becomes an empty array so the sort below always has an array; for
            // example "Sales,Admin" splits to [Sales, Admin] and sorts to [Admin, Sales].
            this.mDepartmentTitles = departments != null ? TextUtils.split(departments, ",") : new String[]{};
            Arrays.sort(this.mDepartmentTitles);
        }

        int pmLocationIdIndex = cursor.getColumnIndex(prefix + "PmLocationId");
        if(pmLocationIdIndex > 0)
            this.mPmLocationId = cursor.getInt(pmLocationIdIndex);
    }

    /**
     * Joins the non-empty parts among first, middle and last name with single spaces, so "Anna",
     * "" and "Berg" give "Anna Berg". With no parts it falls back to the username. The result is
     * cached in mFullName and reused while it is non-empty.
     */
    @Override
    public String getFullName() {
        if (mFullName == null || mFullName.length() == 0) {
            final List<String> nameParts = new ArrayList<String>();

            if (getName() != null && getName().length() > 0) {
                nameParts.add(getName());
            }

            if (getMiddle() != null && getMiddle().length() > 0) {
                nameParts.add(getMiddle());
            }

            if (getLastname() != null && getLastname().length() > 0) {
                nameParts.add(getLastname());
            }

            if (nameParts.size() > 0) {
                mFullName = TextUtils.join(" ", nameParts);
            } else {
                mFullName = getUsername();
            }

        }
        return mFullName;
    }

    /**
     * Uses the base user id as the MeInterface id.
     */
    @Override
    public int getId() {
        return getUserId();
    }

    /**
     * Gives the same text as getFullName, including its caching.
     */
    @Override
    public String toString() {
        return getFullName();
    }


    public Integer getPmLocationId() {
        return mPmLocationId;
    }

    public Integer getRmEmployeeId() {
        return mRmEmployeeId;
    }

    /**
     * A user counts as a manager when at least one managed department id was loaded; null and
     * empty arrays both give false.
     */
    public boolean isManager() {
        return mManagedDepartmentIds != null && mManagedDepartmentIds.length > 0;
    }

    public int[] getDepartmentIds() {
        return mDepartmentIds;
    }

    public int[] getManagedDepartmentIds() {
        return mManagedDepartmentIds;
    }

    /**
     * Joins the sorted titles with a comma and a space, so [Admin, Sales] gives "Admin, Sales".
     */
    public String getDisplayDepartments() {
        return TextUtils.join(", ", mDepartmentTitles);
    }

    /**
     * Membership test on the managed department ids, done through ArrayUtils.contains.
     */
    public boolean isManagerOfDepartment(int theDepartmentId) {
        return ArrayUtils.contains(mManagedDepartmentIds, theDepartmentId);
    }

    /**
     * Objects are equal only when their runtime class is identical. The two Gson JSON renderings
     * must match first. After that the manager flag, the employee and location ids, and the four
     * id arrays are compared element by element with Arrays.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        User user = (User) o;

        if (!GsonBuilder.getGson().toJson(this).equals(GsonBuilder.getGson().toJson(user))) return false;
        if (isManager() != user.isManager()) return false;
        if (getRmEmployeeId() != null ? !getRmEmployeeId().equals(user.getRmEmployeeId()) : user.getRmEmployeeId() != null)
            return false;
        if (getPmLocationId() != null ? !getPmLocationId().equals(user.getPmLocationId()) : user.getPmLocationId() != null)
            return false;

        if (!Arrays.equals(getDepartmentIds(), user.getDepartmentIds())) return false;
        if (!Arrays.equals(getManagedDepartmentIds(), user.getManagedDepartmentIds())) return false;
        if (!Arrays.equals(getFilteredPmLocationIds(), user.getFilteredPmLocationIds())) return false;
        if (!Arrays.equals(getAllPmLocationIds(), user.getAllPmLocationIds())) return false;

        return true;
    }

    /**
     * Folds in the pieces that equals compares, multiplying by 31 at each step and ending with the
     * hash of the Gson JSON. Two objects that equals accepts therefore produce the same value.
     */
    @Override
    public int hashCode() {

        int result = getRmEmployeeId() != null ? getRmEmployeeId().hashCode() : 0;
        result = 31 * result + (isManager() ? 1 : 0);
        result = 31 * result + Arrays.hashCode(getDepartmentIds());
        result = 31 * result + Arrays.hashCode(getManagedDepartmentIds());
        result = 31 * result + Arrays.hashCode(getFilteredPmLocationIds());
        result = 31 * result + Arrays.hashCode(getAllPmLocationIds());
        result = 31 * result + (getRmEmployeeId() != null ? getRmEmployeeId().hashCode() : 0);
        result = 31 * result + GsonBuilder.getGson().toJson(this).hashCode();
        return result;
    }

    /**
     * Boxes the filtered ids into a new ArrayList, so callers can add or remove entries without
     * changing the stored array.
     */
    public ArrayList<Integer> getFilteredPmLocationIdsAsList() {
        return new ArrayList<Integer>(Arrays.asList(ArrayUtils.toObject(mFilteredPmLocationIds)));
    }

    /**
     * Private accessors that only equals and hashCode call.
     */
    private int[] getFilteredPmLocationIds() {
        return mFilteredPmLocationIds;
    }

    private int[] getAllPmLocationIds() {
        return mAllPmLocationIds;
    }

    /**
     * Null-safe count: an array that was never loaded counts as zero.
     */
    public int getAllPmLocationIdsCount() {
        return mAllPmLocationIds != null ? mAllPmLocationIds.length : 0;
    }

    /**
     * Equals getAllPmLocationIdsCount when no filter was stored, because the two fields then share
     * one array.
     */
    public int getFilteredPmLocationIdsCount() {
        return mFilteredPmLocationIds != null ? mFilteredPmLocationIds.length : 0;
    }
}
