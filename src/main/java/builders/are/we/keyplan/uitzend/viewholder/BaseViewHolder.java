package builders.are.we.keyplan.uitzend.viewholder;

public class BaseViewHolder {

    /**
     * Variable containing the position of the ViewHolder
     */
    public int position;
}
