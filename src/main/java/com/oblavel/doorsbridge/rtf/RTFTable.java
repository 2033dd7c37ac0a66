/*
 * Models a parsed RTF table as a list of rows, each holding a read-only list of cells that record
 * character ranges, cellx positions, span flags and an optional nested table. Consecutive rows are
 * split into separate tables wherever a row's first cell carries the first-row flag, and both the
 * position lookups and span preparation walk the rows in these groups. prepareSpans is meant to
 * run once the rows are filled: it drops empty merged rows, turns each group's cellx boundaries
 * into column spans and widths, then recurses into nested tables. Cells are changed in place, so
 * the same Cell objects appear in the rebuilt rows.
 */
package com.oblavel.doorsbridge.rtf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * This class describes the structure of the RTF table.
 */
public class RTFTable {
    
    
    /**
     * One table cell: cellX is used as its right edge, since widths are taken as the distance to
     * the previous column's cellX.
     */
    public static class Cell {
        /**
         * Content range bounds, -1 when unset; a range with begin greater than end counts as
         * empty, which is how span cells get emptied.
         */
        private int begin = -1;
        private int end = -1;
        /**
         * A cellX of -1 means none was given, which makes convertCellxValuesToSpans leave the
         * whole table group unconverted; width stays -1 for column spans.
         */
        private int cellX = -1;
        private int width = -1;
        private boolean header;
        private boolean colSpan;
        private boolean rowSpan;
        /**
         * firstRow on a row's first cell marks the start of a new table among the rows; firstCol
         * marks the leftmost cell of a row.
         */
        private boolean firstRow;
        private boolean firstCol;
        private AttributeSet attributes;
        private RTFTable nestedTable;
        
        public Cell(){
        }
        
        public Cell(int begin, int end){
            this.begin = begin;
            this.end = end;
        }
        
        /**
         * Shallow copy: attributes and nestedTable are shared references between copy and source;
         * a null source leaves all defaults.
         */
        public Cell(Cell source) {
            if (source != null) {
                begin = source.begin;
                end = source.end;
                cellX = source.cellX;
                width = source.width;
                header = source.header;
                colSpan = source.colSpan;
                rowSpan = source.rowSpan;
                firstRow = source.firstRow;
                firstCol = source.firstCol;
                attributes = source.attributes;
                nestedTable = source.nestedTable;
            }
        }
        
        public int getBegin() {
            return begin;
        }
        
        public void setBegin(int begin) {
            this.begin = begin;
        }
        
        /**
         * Never returns less than begin, so an emptied cell reports a zero-length range at begin,
         * e.g. begin 11 and end 10 give 11.
         */
        public int getEnd() {
            return end >= begin ? end : begin;
        }
        
        public void setEnd(int end) {
            this.end = end;
        }
        
        /**
         * Both ends inclusive, using the clamped end, so an empty cell still matches its own begin
         * position.
         */
        public boolean isInside(int position) {
            if (getBegin() <= position && position <= getEnd()) {
                return true;
            }
            return false;
        }
        
        public boolean isHeader() {
            return header;
        }
        
        public void setHeader(boolean isHeader) {
            this.header = isHeader;
        }
        
        public int getWidth() {
            return width;
        }
        
        public void setWidth(int width) {
            this.width = width;
        }
        
        public boolean isFirstRow() {
            return firstRow;
        }
        
        public void setFirstRow(boolean firstRow) {
            this.firstRow = firstRow;
        }
        
        public boolean isFirstCol() {
            return firstCol;
        }
        
        public void setFirstCol(boolean firstCol) {
            this.firstCol = firstCol;
        }
        
        /**
         * Compares the raw fields rather than the clamped getEnd; a fresh cell with both at -1 is
         * not empty.
         */
        public boolean isEmpty() {
            if (begin > end) {
                return true;
            }
            return false;
        }
        
        public boolean isColSpan() {
            return colSpan;
        }
        
        public void setColSpan(boolean colSpan) {
            this.colSpan = colSpan;
        }
        
        public boolean isRowSpan() {
            return rowSpan;
        }
        
        public void setRowSpan(boolean rowSpan) {
            this.rowSpan = rowSpan;
        }
        
        public int getCellX() {
            return cellX;
        }
        
        public void setCellX(int cellxVal) {
            this.cellX = cellxVal;
        }
        
        public AttributeSet getAttributes() {
            return attributes;
        }
        
        public void setAttributes(AttributeSet attributes) {
            this.attributes = attributes;
        }
        
        public RTFTable getNestedTable() {
            return nestedTable;
        }
        
        public void setNestedTable(RTFTable nestedTable) {
            this.nestedTable = nestedTable;
        }
        
        @Override
        public String toString() {
            return new StringBuilder("[").append(begin).append(" - ").append(end).append("]").toString();
        }
        
        /**
         * Clears layout and span data but keeps begin, end, firstRow, firstCol and the nested
         * table; non-empty attributes are replaced by a new empty set that keeps only the old
         * resolve parent, while a set with no attributes is left as is.
         */
        public void reset() {
            cellX = -1;
            width = -1;
            header = false;
            colSpan = false;
            rowSpan = false;
            if (attributes != null && attributes.getAttributeCount() > 0) {
                final SimpleAttributeSet newAttribs = new SimpleAttributeSet();
                final AttributeSet parent = attributes.getResolveParent();
                if (parent != null) {
                    newAttribs.setResolveParent(parent);
                }
                attributes = newAttribs;
            }
        }
    }

    
    /**
     * One table row; its begin and end come from its first and last cells, with -1 standing for a
     * row without cells.
     */
    public static class Row {
        
        private AttributeSet attributes;
        /**
         * Never null: setCells swaps null for an empty list and otherwise stores a read-only view
         * of the given list, so later changes to that list show through.
         */
        private List<Cell> cells = Collections.<Cell>emptyList();
        
        // Number of empty lines after the row (from removed empty rows)
        int newLinesAfter = 0;
        
        public Row(List<Cell> cells) {
            setCells(cells);
        }
        
        public List<Cell> getCells() {
            return cells;
        }

        public void setCells(List<Cell> cells) {
            this.cells = (cells != null ? Collections.unmodifiableList(cells) : Collections.<Cell>emptyList());
        }

        public AttributeSet getAttributes() {
            return attributes;
        }

        public void setAttributes(AttributeSet attributes) {
            this.attributes = attributes;
        }

        public int getNewLinesAfter() {
            return newLinesAfter;
        }

        public void setNewLinesAfter(int newLinesAfter) {
            this.newLinesAfter = newLinesAfter;
        }
        
        /**
         * The first cell's flag decides for the whole row; cutEmptyRows sets it on every cell when
         * passing it on.
         */
        public boolean isFirstRow() {
            if (cells != null && cells.size() > 0) {
                return cells.get(0).isFirstRow();
            }
            return false;
        }
        
        /**
         * A row counts as a header when every cell is a header or a span; a row with no cells also
         * returns true.
         */
        public boolean isHeader() {
            for (Cell cell : cells) {
                if (!cell.isHeader() && !cell.isColSpan() && !cell.isRowSpan()) {
                    return false;
                }
            }
            return true;
        }
        
        public void setHeader(boolean value) {
            for (Cell cell : cells) {
                cell.setHeader(value);
            }
        }
        
        public int getBegin() {
            return cells.size() > 0 ? cells.get(0).getBegin() : -1;
        }
        
        public int getEnd() {
            return cells.size() > 0 ? cells.get(cells.size()-1).getEnd() : -1;
        }
        
        public boolean isInside(int position) {
            if (cells.size() > 0) {
                return (getBegin() <= position && position <= getEnd());
            }
            return false;
        }

        /**
         * Check if all cells of the row are empty and at least one of them is a row span or in the first row
         * @return true if the row is empty and merged
         */
        public boolean isEmptyAndMerged() {
            // A row without cells returns false, since no cell sets vMerge.
            boolean vMerge = false;
            for (Cell cell : cells) {
                if (!cell.isEmpty()) {
                    return false;
                } else if (cell.isRowSpan() || cell.isFirstRow()) {
                    vMerge = true;
                }
            }
            return vMerge;
        }
        
        /**
         * Counts empty cells from the left up to the first non-empty one; e.g. empty, empty,
         * filled, empty gives 2.
         */
        public int getNumberOfLeadingEmptyCells() {
            int emptyCells = 0;
            for (Cell cell : cells) {
                if (cell.isEmpty()) {
                    emptyCells++;
                } else {
                    break;
                }
            }
            return emptyCells;
        }
        
        /**
         * Groups cells by begin position, so cells sharing a begin land in one list in row order;
         * a row without cells yields the immutable empty map.
         */
        public Map<Integer, ArrayList<Cell>> getCellBeginPositionsMap(){
            Map<Integer, ArrayList<Cell>> result = Collections.emptyMap(); 
            if (cells != null && cells.size() > 0) {
                result = new HashMap<Integer, ArrayList<Cell>>(cells.size());
                for (Cell cell : cells) {
                    Integer pos = cell.getBegin();
                    ArrayList<Cell> array = result.get(pos);
                    if (array == null) {
                        result.put(pos, array = new ArrayList<Cell>());
                    }
                    array.add(cell);
                }  
                return result;
            } else {
                return result;
            }
        }
        
        @Override
        public String toString() {
            return cells.toString();
        }
        
    }

    
    /**
     * Rows of possibly several consecutive tables, split wherever a row's isFirstRow is true.
     */
    private List<Row> rows = new ArrayList<Row>();
    
    public void addRow(Row row) {
        if (row != null) {
            rows.add(row);
        }
    }

    public List<Row> getRows() {
        return rows;
    }

    /**
     * Stores the given list itself, so later changes on either side are shared.
     */
    public void setRows(List<Row> rows) {
        this.rows = rows;
    }
    
    public int getBegin() {
        return rows.size() > 0 ? rows.get(0).getBegin() : -1;
    }
    
    public int getEnd() {
        return rows.size() > 0 ? rows.get(rows.size()-1).getEnd() : -1;
    }
    
    /**
     * Start is inclusive but the end of toRow is exclusive, unlike Row.isInside; both indexes must
     * be valid or List.get throws.
     */
    protected boolean isInRange(int fromRow, int toRow, int position) {
        if (rows.get(fromRow).getBegin() <= position && position < rows.get(toRow).getEnd()) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks if the position is inside one of the tables formed by the rows
     * @param position
     * @return true if the position in inside one of the tables
     */
    public boolean isInsideTable(int position) {
        if (rows.size() == 1) {
            return isInRange(0, 0, position);
        } else if (rows.size() > 1) {
            int firstRow = 0;
            int lastRow = rows.size() - 1;
            // Each row flagged as first closes the group before it; e.g. flags T,F,T,F give groups
            // 0-1 and 2-3, checked in order until one holds the position, and the last group is
            // checked when i reaches the final row.
            for (int i=1; i<=lastRow; i++) {
                if (rows.get(i).isFirstRow()) {
                    if (isInRange(firstRow, i-1, position)) {
                        return true;
                    } else {
                        firstRow = i;
                    }
                }
                if (i == lastRow) {
                    return isInRange(firstRow, lastRow, position);
                }
            }
            return false;
        }
        return false;
    }
    
    /**
     * Checks if the position is inside the table that contains the given row
     * @param row current row
     * @param position given position
     * @return true if the position is inside the table that contains the given row
     */
    public boolean isInsideTable(Row row, int position) {
        // indexOf relies on equals, which Row does not override, so only the identical Row object
        // is found; any other row returns false.
        int rowIdx = rows.indexOf(row);
        if (rowIdx >= 0) {
            Row firstTableRow = row;
            Row lastTableRow = row;
            // Walks back to the nearest row flagged as first; if none is flagged, the loop ends on
            // row 0.
            if (!row.isFirstRow()) {
                for (int i = rowIdx - 1; i >= 0; i--) {
                    firstTableRow = rows.get(i);
                    if (firstTableRow.isFirstRow()) {
                        break;
                    }
                }
            }
            // Walks forward to the next first row and takes the row before it, or keeps the last
            // row when no later table starts.
            for (int i = rowIdx + 1; i < rows.size(); i++) {
                lastTableRow = rows.get(i);
                if (lastTableRow.isFirstRow()) {
                    lastTableRow = rows.get(i - 1);
                    break;
                }
            }
            // Unlike isInRange, the end here is inclusive.
            if (firstTableRow.getBegin() <= position && position <= lastTableRow.getEnd()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Returns the first row whose inclusive range holds the position, or null when none does.
     */
    public Row getRowAt(int position) {
        for (Row row : rows) {
            if (row.isInside(position)) {
                return row;
            }
        }
        return null;
    }
    
    public void prepareSpans() {
        // Empty merged rows go first because cutEmptyRows may move the first-row flag, which
        // decides the groups walked next.
        cutEmptyRows();
        if (rows.size() == 1) {
            prepareSpans(0, 0);
        } else if (rows.size() > 1) {
            int firstRow = 0;
            int lastRow = rows.size() - 1;
            // Same grouping as isInsideTable: each first row closes the previous group, and the
            // last group is handled when i reaches the final row.
            for (int i=1; i<=lastRow; i++) {
                if (rows.get(i).isFirstRow()) {
                    prepareSpans(firstRow, i-1);
                    firstRow = i;
                }
                if (i == lastRow) {
                    prepareSpans(firstRow, lastRow);
                }
            }
        }
        // Nested tables are prepared after the outer rows were rebuilt, reaching them through the
        // cell lists as they now stand.
        for (Row row : rows) {
            for (Cell cell : row.getCells()) {
                if (cell.getNestedTable() != null) {
                    cell.getNestedTable().prepareSpans();
                }
            }
        }
    }

    /**
     * Removes the empty merged rows. A removed first row passes its first row flag to the next row,
     * otherwise the previous row gets an additional new line after it.
     */
    private void cutEmptyRows() {
        for (int i = 0; i < rows.size(); i++) {
            final Row row = rows.get(i);
            if (row.isEmptyAndMerged()) {
                // Removal shifts the next row to index i; the i-- below makes the loop look at
                // that row next.
                rows.remove(i);
                if (row.isFirstRow()) {
                    // Passes the table start on so the following rows are not grouped into the
                    // previous table.
                    if (i < rows.size()) {
                        final Row nextRow = rows.get(i);
                        if (!nextRow.isFirstRow()) {
                            for (Cell cell : nextRow.getCells()) {
                                cell.setFirstRow(true);
                            }
                        }
                    }
                } else if (i > 0) {
                    // The removed row becomes an extra blank line after the row before it; a
                    // removed non-first row at index 0 leaves no trace.
                    rows.get(i - 1).newLinesAfter++;
                }
                i--;
            } 
        }
    }
    
    /**
     * Converts the <code>cellx</code> values of the rows in range [firstRow, lastRow] to column spans.<br>
     * When a <code>cellx</code> value of a row is missing or duplicated, nothing is converted and the method returns.<br>
     * Missing cells of a row are filled in from the next cell of the row (or from the previous one
     * when there is no next cell) and marked as column spans. The width of each cell that is not a
     * column span is computed in pixels from the <code>cellx</code> distance of the columns it covers.
     *  
     * @param firstRow
     * @param lastRow
     */
    private void convertCellxValuesToSpans(int firstRow, int lastRow) {
        
        // Find uniqueCellXValues and sort them in ascending order (from left to right)
        TreeSet<Integer> cellXSet = new TreeSet<Integer>();
        // Per-row map from cellX to cell, sorted left to right; the list index is the row index
        // minus firstRow.
        List<TreeMap<Integer, Cell>> cellMatrix = new ArrayList<TreeMap<Integer, Cell>>(1 + lastRow - firstRow);
        
        for (int i = firstRow; i <= lastRow; i++) {
            Row row = rows.get(i);
            TreeMap<Integer, Cell> cells = new TreeMap<Integer, Cell>();
            for (Cell cell : row.getCells()) {
                // A missing cellX or a duplicate within one row aborts before anything is changed,
                // leaving the group as parsed.
                if (cell.getCellX() != -1) {
                    Integer cellX = cell.getCellX();
                    cellXSet.add(cellX);
                    if (cells.put(cellX, cell) != null) {
                        // Duplicate value found in row
                        return;
                    }
                } else {
                    // At least one cellX in given row is missing
                    return;
                }
            }
            cellMatrix.add(cells);
        }
        
        // Distinct column boundaries over all rows of the group; every row with cells is padded to
        // this many cells.
        int numberOfCols = cellXSet.size();
        
        if (numberOfCols > 0) {
            // Fill missing cells in order to make recursive span definition possible
            for (int rowIndex = firstRow; rowIndex <= lastRow; rowIndex++) {
                Row row = rows.get(rowIndex);
                TreeMap<Integer, Cell> cells = cellMatrix.get(rowIndex - firstRow);
                if (cells.isEmpty()) {
                    // A row without cells has none to copy or continue, so it stays without.
                    continue;
                }
                
                // For boundaries 100, 200, 300 and a row holding only 300: 100 takes the content
                // and 300 becomes a span, then 200 copies the now-empty span cell, so the row
                // reads content, span, span.
                for (Integer cellX : cellXSet) {
                    Cell cell = cells.get(cellX);
                    // The row has cells and lacks this cellX, so a higher or a lower entry exists
                    // and cell is always set before use below.
                    if (cell == null) {
                        Map.Entry<Integer, Cell> next = cells.higherEntry(cellX);
                        if (next != null) {
                            // New cell takes over the content of the next one, which becomes its span
                            cell = new Cell(next.getValue());
                            // The copy keeps the content and firstCol, and the next cell is
                            // emptied by moving its begin past the copied end, e.g. range 10-20
                            // leaves it at begin 21, end 20; an already empty next cell keeps its
                            // range.
                            if (!cell.isEmpty()) {
                                next.getValue().setBegin(cell.getEnd() + 1);
                            }
                            next.getValue().setWidth(-1);
                            next.getValue().setColSpan(true);
                            next.getValue().setFirstCol(false);
                            next.getValue().setNestedTable(null);
                        } else {
                            Map.Entry<Integer, Cell> prev = null;
                            if ((prev = cells.lowerEntry(cellX)) != null) {
                                // No next cell found, continue the previous one
                                cell = new Cell(prev.getValue());
                                // The continuation is emptied the same way and becomes a span;
                                // prev's width is cleared and recomputed in the width pass below.
                                if (!cell.isEmpty()) {
                                    cell.setBegin(cell.getEnd() + 1);
                                }
                                cell.setFirstCol(false);
                                cell.setColSpan(true);
                                prev.getValue().setWidth(-1);
                            }
                        }
                        cell.setCellX(cellX);
                        cell.setWidth(-1);
                        cells.put(cellX, cell);
                    }
                }
                
                // Values come in ascending cellX order and now number exactly numberOfCols, so
                // index j is the column.
                List<Cell> cellList = new ArrayList<Cell>(cells.values());
                
                for (int j = 0; j < numberOfCols; j++) {
                    Cell cell = cellList.get(j);
                    // A non-span cell runs from the previous column's cellX (0 for column 0) to
                    // the cellX of the last span right after it, and j jumps past those spans;
                    // e.g. boundaries 1000, 2500, 4000 with column 1 a span give column 0 the
                    // distance 0 to 2500 and column 2 the distance 2500 to 4000.
                    if (!cell.isColSpan()) {
                        int x = j > 0 ? cellList.get(j-1).getCellX() : 0;
                        int y = cell.getCellX();
                        for (int k = j + 1; k < numberOfCols; k++) {
                            Cell span = cellList.get(k);
                            if (span.isColSpan()) {
                                j = k;
                                y = span.getCellX();
                            } else {
                                break;
                            }
                        }
                        // The cellx distance is passed with 100 to RTFImageInfo.twips2Px, and its
                        // result becomes the cell width.
                        int width = RTFImageInfo.twips2Px(y - x, 100);
                        cell.setWidth(width);
                    }
                }

                // The rebuilt list includes the inserted cells; rows skipped as empty keep their
                // old list.
                row.setCells(cellList);
            }
        }
    }
    
    /**
     * Delegates to the cellx conversion for one group of rows.
     */
    private void prepareSpans(int firstRow, int lastRow) {
        convertCellxValuesToSpans(firstRow, lastRow);
    }
    
}
