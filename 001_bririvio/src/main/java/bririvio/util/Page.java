/*
 * Computes paging bounds for a list of known size. The constructor derives the last page index
 * from the total and the page size. setCurrentPage then fixes the current page and the zero-based
 * first and last row indexes shown on it. The getters and the previous/next methods only read that
 * shared state, and row bounds are recomputed only when setCurrentPage runs.
 */
package bririvio.util;

//---------------------------------------------------------------------------
//	ページング処理用ユーティリティ
//---------------------------------------------------------------------------
public class Page {


    /**
     * Zero-based index of the first row on the current page, inclusive.
     */
    int _firstRow     = 0;             // 先頭行番号
    /**
     * Zero-based index of the last row on the current page, inclusive, never above totalCount
     * minus one.
     */
    int _lastRow      = 0;             // 最終行番号
    /**
     * Not reassigned anywhere here, so page numbering starts at 0.
     */
    int _firstPage    = 0;             // 先頭ページ番号
    int _lastPage     = 0;             // 最終ページ番号
    int _rowsPerPage  = 0;             // 1ページの行数
    int _totalCount   = 0;             // 全リストアイテム数
    int _currentPage  = 0;             // 現在のページ
	int _rowNum = 0;   // 行番号


    //---------------------------------------------------------------------------
    // 引数で指定されたリスト全アイテム数と1ページ当たりの表示件数に従う内部変数を設定する
    //----------------------------------------------------------------------------
    public Page(int total_count, int rows_per_page) {
        _rowsPerPage = rows_per_page;
		_totalCount = total_count;

		if (_rowsPerPage > 0) {
			// For 25 rows at 10 per page this is ceil(2.5) - 1 = 2, giving pages 0 to 2. For 0
			// rows it is -1. If rows_per_page is not positive, _lastPage stays 0.
			_lastPage = (int) Math.ceil((float)_totalCount / (float)_rowsPerPage) - 1;
		}

		// Sets the row bounds at construction, so firstRow and lastRow are valid before any caller
		// picks a page.
		setCurrentPage(0);
    }

    public int firstRow() {
		return _firstRow;
	}

    public int lastRow() {
		return _lastRow;
	}

	public int rowsPerPage() {
		return _rowsPerPage;
	}

    public int totalCount() {
		return _totalCount;
	}

    public int currentPage() {
		return _currentPage;
	}

    public boolean hasPreviousPage() {
		if ( _firstPage < _currentPage ) {
			return true;
		} else {
			return false;
		}
	}

    /**
     * Does not check bounds, so call hasPreviousPage first to avoid returning -1.
     */
    public int previousPage() {
		return _currentPage - 1;
	}

    /**
     * Does not check bounds, so call hasNextPage first to avoid going past _lastPage.
     */
    public int nextPage() {
		return _currentPage + 1;
	}

    public boolean hasNextPage() {
		if ( _currentPage < _lastPage ) {
			return true;
		} else {
			return false;
		}
	}

    //---------------------------------------------------------------------------
	// public void setCurrentPage(int page_num)
	// 現在のページを指定する
	//----------------------------------------------------------------------------
    public void setCurrentPage(int page_num) {
		try {
	        // An out-of-range number, negative or too large, falls back to page 0 rather than
	        // being clamped to the last page.
	        if ( page_num >=0 && page_num <= _lastPage ) {
	            _currentPage = page_num;
	        } else {
	            _currentPage = _firstPage;
	        }
		} catch (Exception e) {
			_currentPage = _firstPage;
		}

		// For page 2 with 25 rows at 10 per page, this gives first row 20 and last row 29, and the
		// next step clamps 29 to 24.
		_firstRow = _currentPage * _rowsPerPage;
		_lastRow = ((_currentPage + 1) * _rowsPerPage) - 1;   // 1ページの表示は0-9,10-19というように終わりは値-1から
		// With a total of 0 the last row becomes -1, so the first row is above the last row and
		// the page is empty.
		if ( _lastRow > (_totalCount - 1))  _lastRow = _totalCount - 1;
    }

    //---------------------------------------------------------------------------
	// public int getPageNum(int row_num)
	// レコード番号からページ番号を得る  1ページが10件なら row = 9　は page=0
	//----------------------------------------------------------------------------
    public int getPageNum(int row_num) {
		int n = -1;
		try {
			// The result is the floor of row divided by page size, so row 9 is page 0 and row 10
			// is page 1 at 10 per page.
			n = (int)Math.floor((float)row_num / _rowsPerPage);
		} catch (Exception e) {

		}

		return n;
    }


    @Override
	public String toString() {
		return "Page [_currentPage=" + _currentPage + ", _firstPage="
				+ _firstPage + ", _firstRow=" + _firstRow + ", _lastPage="
				+ _lastPage + ", _lastRow=" + _lastRow + ", _rowNum=" + _rowNum
				+ ", _rowsPerPage=" + _rowsPerPage + ", _totalCount="
				+ _totalCount + "]";
	}



}
