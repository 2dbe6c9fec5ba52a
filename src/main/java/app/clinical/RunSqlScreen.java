/*
 * Runs typed SQL against a chosen database type and shows the text result. The selector and the
 * SQL field are bound through the source properties DbType and Sql, which match the accessor pairs
 * here. The Run toolbar button passes the current sql and dbType to DatabaseQueries, then logs the
 * result and shows it below the fields.
 */
package app.clinical;

public class RunSqlScreen extends Screen {
	/**
	 * Defaults to 2, the code the selector lists as Role.
	 */
	private long dbType = 2;
	private String sql = "";

	private FormField dbTypeField = null;
	private StyledText resultText = null;

	public RunSqlScreen() {
		setTitle("Run SQL");
	}

	@Override
	public void hideFabButton(){
		super.hideFabButton();

		// set up the DB type list manually
		PairList types = new PairList();

		types.addLong(3L, "Device");
		types.addLong(1L, "Reference");
		types.addLong(0L, "User");
		types.addLong(2L, "Role");
		types.addLong(4L, "Organisation");

		// The list is filled in hideFabButton, so dbTypeField must already exist from
		// createLayout.
		dbTypeField.setListData(types);
	}
		

	public long getDbType() {
		return dbType;
	}

	public void setDbType(long v) {
		dbType = v;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String v) {
		sql = v;
	}

	@Override
	public SmartList<MenuEntry> getToolbarButtonsImpl() {
		MenuEntry button = MenuEntry.createFromName(null, "Run", MenuEntry.Visibility.ALWAYS, true);

		return SmartList.singleton(button);
	}

	@Override
	public boolean handleUnknownAction(String e) {
		if (e.equals("Run")) {
			// The long type code is narrowed to int for the query.
			String result = DatabaseQueries.queryAsText(sql, (int)dbType);
			Logger.logInfo("\n\n"+result+"\n\n");
			resultText.setText(result);

			return true;
		}

		return false;
	}

	@Override
	public ViewItem createLayout() {
		LayoutContainer p = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

		dbTypeField = createSelectorWithHint("Database Type", false);
		dbTypeField.setSourceProperty("DbType");
		p.addChild(dbTypeField);

		TextInputField sqlField = createToggleWithHint(true, "SQL");
		sqlField.setSourceProperty("Sql");
		p.addChild(sqlField);

		resultText = createTextWithLines(0);
		p.addChild(resultText);

		return p;
	}

	@Override
	public Object fetchRefreshData() {
		return null;
	}

	@Override
	public boolean getRefreshable() {
		return false;
	}

	@Override
	public void onRefreshResult(Object result) {

	}
}
