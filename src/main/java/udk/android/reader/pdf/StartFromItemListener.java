/*
 * Handles a pick in the start-from choice dialog by writing the label and the chosen option into
 * the start-from field. Picking the first page forces the direction field to normal, and picking
 * the last page forces it to reverse. It then closes the service's choice dialog.
 */
package udk.android.reader.pdf;

import android.content.DialogInterface;

/**
 *  StartFrom 선택 리스너
 */
final class StartFromItemListener implements DialogInterface.OnClickListener {
	private StartFromChoice startFromChoice;
	StartFromItemListener(final StartFromChoice startFromChoice) { this.startFromChoice = startFromChoice; }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The index of the clicked item is compared with the start-from constants, because the
		// options were added as first, current and last.
		this.startFromChoice.startFromText.setText(this.startFromChoice.startFromLabel + " " + this.startFromChoice.startFromOptions.get(which));
		if(which == TextSearchService.STARTFROM_PAGE_FIRST) { // FIRST 인 경우에는 방향을 정방향으로 고정한다.
			this.startFromChoice.directionText.setText(this.startFromChoice.directionLabel + " " + this.startFromChoice.directionOptions.get(TextSearchService.DIRECTION_NORMAL));
		} else if(which == TextSearchService.STARTFROM_PAGE_LAST) { // LAST 인 경우에는 방향을 역방향으로 고정한다.
			this.startFromChoice.directionText.setText(this.startFromChoice.directionLabel + " " + this.startFromChoice.directionOptions.get(TextSearchService.DIRECTION_REVERSE));
		}
		this.startFromChoice.service.choiceDialog.dismiss();
	}
}
