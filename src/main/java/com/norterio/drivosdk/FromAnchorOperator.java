/*
 * Slot-table operation that moves the group found at an anchor in a separate table into the table
 * being written. Argument 0 is the anchor and argument 1 is the source table, and paramName gives
 * those two indices the names shown for them.
 */
package com.norterio.drivosdk;

public final class FromAnchorOperator extends SlotOperation {

    public static final FromAnchorOperator instance = new FromAnchorOperator(0, 2, 1);

    @Override // com.norterio.drivosdk.SlotOperation
    public final void execute(OperationArgs args, UiApplier applier, SlotTableWriter writer, RememberTracker tracker) {
        SlotTableData table = (SlotTableData) args.argAt(1);
        SlotAnchor anchor = (SlotAnchor) args.argAt(0);
        writer.beginInsert();
        // The anchor is resolved to an index in the source table when the operation executes, not
        // when it is recorded.
        writer.moveFrom(table, table.anchorIndex(anchor));
        writer.endInsert();
    }

    @Override // com.norterio.drivosdk.SlotOperation
    public final String paramName(int i) {
        return ParamKeys.matches(i, 0) ? "anchor" : ParamKeys.matches(i, 1) ? "from" : super.paramName(i);
    }

    public FromAnchorOperator(int id, int offset, int adjust) {
        super(id, offset, adjust);
    }
}
