/*
 * Shows one day's temperature readings for the current device, fetched over the app's command
 * channel. onStart requests today through requestTemps, which sets the title, opens a loading
 * dialog and sends the request. The reply arrives as an EventBus Command on the main thread in
 * onCommand. It averages the readings per hour, finds the day's highest and lowest reading for the
 * tips line, and passes both to the TemChartView. The calendar menu leads to onDateSet, which
 * requests another date. The LineChart helpers turn an hour-to-average map into a styled line
 * chart.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.daltetro.common.socket.Command;
import cn.daltetro.common.utils.DateAndTime;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.ui.customviews.CalendarDialogBuilder;
import cn.daltetro.sce.presentation.ui.customviews.TemChartView;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TemperatureRecordsActivity extends BaseActivity implements CalendarDialogBuilder.OnDateSetListener {


    /**
     * Intent extra key written by newIntent and read in onCreate; its value is shown as-is with a
     * degree sign appended.
     */
    private static final String EXTRA_CURRENT_TEMPERATURE = "current_temp";

    private LineChart mChart;
    private TemChartView mTemChartView;
    private TextView mTitle;  // 标题:xxxx年xx月xx日温度统计图
    private TextView mTips; // "最高温xx度,最低温度xx度"
    /**
     * Label of the chart data set built in setData; onStart sets it to today's slash-formatted
     * date and onDateSet to the picked date.
     */
    private String mDataTime;
    /**
     * Today as a yyyyMMdd number, so onDateSet can reject later dates with an integer comparison;
     * fixed-width digits make numeric order match calendar order.
     */
    private int mToday;
    /**
     * Built in onCommand from the day's highest and lowest readings, then shown in mTips.
     */
    private String tips;


    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        getWindow ( ).setFlags ( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        setContentView ( R.layout.activity_temperature_records );
        ToolBar toolBar = (ToolBar) findViewById ( R.id.toolbar );
        toolBar.setTitle ( getResources ( ).getStringArray ( R.array.operation_acti_panel_two ) [3] );
        toolBar.setNavigationIcon ( R.drawable.ic_back_arrow );
        setSupportActionBar ( toolBar );
        toolBar.setNavigationOnClickListener ( new View.OnClickListener ( ) {
            @Override
            public void onClick ( View v ) {
                onBackPressed ( );
            }
        } );

        TextView temNumber = (TextView) findViewById ( R.id.tem_number );
        temNumber.setText ( getIntent ( ).getStringExtra ( EXTRA_CURRENT_TEMPERATURE ) + "°" );
        ((TextView) findViewById ( R.id.tem_time )).setText ( DateAndTime.getTimeInFormat ( DateAndTime.Format.YYMMDD_SPLASH ) );

        mTemChartView = (TemChartView) findViewById ( R.id.tem_chart );
        mTitle = (TextView) findViewById ( R.id.tv_temper_title );
        mTips = (TextView) findViewById ( R.id.tv_temper_tips );

        // Registered here and unregistered in onDestroy, so onCommand receives replies for the
        // activity's whole life, including while it is stopped.
        EventBus.getDefault ( ).register ( this );
        ClientApp.getInstance ( ).addActivity ( this );
    }

    /**
     * Builds the intent that opens this screen; the temperature string is displayed in the header
     * without parsing.
     */
    public static Intent newIntent ( Context context, String temperature ) {
        Intent intent = new Intent ( context, TemperatureRecordsActivity.class );
        intent.putExtra ( EXTRA_CURRENT_TEMPERATURE, temperature );
        return intent;
    }

    @Override
    protected void onStart ( ) {
        super.onStart ( );

        // Runs on every start, so coming back to the screen reloads today even if another date was
        // picked earlier.
        final String date = DateAndTime.getTimeInFormat ( DateAndTime.Format.YYYYMMDD );

        mDataTime = DateAndTime.getTimeInFormat ( DateAndTime.Format.YYMMDD_SPLASH );
        // Parsed from the same yyyyMMdd string that is sent in the request.
        mToday = Integer.valueOf ( date );

        requestTemps ( date );
    }

    @Override
    public void onResume ( ) {
        super.onResume ( );
        MobclickAgent.onResume ( this );
    }

    @Override
    public void onPause ( ) {
        super.onPause ( );
        MobclickAgent.onPause ( this );
    }

    /**
     * Sets chart appearance and scales both y axes to the data: it finds the minimum and maximum
     * of the values and pads each by 10. For example, values "21.5" and "27.0" give both axes the
     * range 11.5 to 37.0. tmAry[0] seeds both extremes, so the array must not be empty.
     */
    private void initChart ( String[] tmAry ) {
        // 曲线图描述
        mChart.setDescription ( "温度曲线图" );
        // 当曲线图无数据时的提示描述
        mChart.setNoDataTextDescription ( "暂无数据" );
        mChart.setGridBackgroundColor ( Color.rgb ( 255, 255, 255 ) );// 设置图表的背景色
        mChart.setTouchEnabled ( true );// 设置是否可以触摸
        mChart.setScaleEnabled ( true );// 设置是否可以缩放
        mChart.setPinchZoom ( true );// x和y轴同时缩放
        XAxis xAxis = mChart.getXAxis ( );// 获取x轴
        xAxis.setPosition ( XAxis.XAxisPosition.BOTTOM );// 设置x轴位置
        xAxis.setTextSize ( 10f );
        xAxis.setSpaceBetweenLabels ( 0 );// 标签间的间距
        YAxis leftYAxis = mChart.getAxisLeft ( );// 获取左侧y轴
        leftYAxis.setPosition ( YAxis.YAxisLabelPosition.OUTSIDE_CHART );
        leftYAxis.setTextSize ( 10f );
        String mintm = tmAry[0];
        String maxtm = tmAry[0];
        // Values stay strings but are compared as doubles, so "9.5" ranks below "21.5" although it
        // sorts above it as text.
        for (int i = 0; i < tmAry.length; i++) {
            if (Double.parseDouble ( tmAry[i] ) > Double.parseDouble ( maxtm )) {
                maxtm = tmAry[i];
            }
            if (Double.parseDouble ( tmAry[i] ) < Double.parseDouble ( mintm )) {
                mintm = tmAry[i];
            }

        }

        leftYAxis.setAxisMaxValue ( Float.parseFloat ( maxtm ) + 10 );// 设置y轴坐标的最大值
        leftYAxis.setAxisMinValue ( Float.parseFloat ( mintm ) - 10 );// 设置y轴坐标的最小值
        // Lets the axis begin at the padded minimum instead of being stretched down to zero.
        leftYAxis.setStartAtZero ( false );
        YAxis rightYAxis = mChart.getAxisRight ( );
        rightYAxis.setPosition ( YAxis.YAxisLabelPosition.OUTSIDE_CHART );
        rightYAxis.setTextSize ( 10f );
        rightYAxis.setAxisMaxValue ( Float.parseFloat ( maxtm ) + 10 );
        rightYAxis.setAxisMinValue ( Float.parseFloat ( mintm ) - 10 );
        rightYAxis.setStartAtZero ( false );
    }

    /**
     * Loads the data through setData, then adds animation, minimum zoom and legend style;
     * invalidate comes last so the next draw uses all of it.
     */
    private void setChartData ( int[] xValues, String[] yValues ) {
        setData ( xValues, yValues );
        mChart.animateX ( 2000 ); // 立即执行的动画,x轴
        mChart.setScaleMinima ( 0.5f, 1f );// 设置X,Y轴最小缩放比例
        Legend mLegend = mChart.getLegend ( );// 设置标示，就是那个一组y的value的
        mLegend.setForm ( Legend.LegendForm.CIRCLE );/** 样式 **/
        mLegend.setTextSize ( 20f );    /** 字体 **/
        mLegend.setYOffset ( 15f );
        mLegend.setTextColor ( Color.rgb ( 244, 117, 117 ) );
        mLegend.setDirection ( Legend.LegendDirection.LEFT_TO_RIGHT );/** 方向 **/
        mLegend.setFormSize ( 20f );    /** 图示大小 **/
        mChart.invalidate ( );
    }

    /**
     * Builds one line data set. The x labels are fixed to "0" through "23", and each y value sits
     * at its position in yValues. The set is labelled with mDataTime.
     */
    private void setData ( int[] xValues, String[] yValues ) {

        ArrayList<String> xVal = new ArrayList<> ( );// X轴坐标点的值
        for (int i = 0; i < 24; i++) {
            xVal.add ( i + "" );
        }
        ArrayList<Entry> yVal = new ArrayList<> ( );// Y轴坐标点的值
        for (int i = 0; i < yValues.length; i++) {
            // The second Entry argument is the x slot, so the first value always lands on label
            // "0" whatever hour it came from.
            yVal.add ( new Entry ( Float.parseFloat ( yValues[i] ), i ) );
        }
        LineDataSet lineDataSet;
        lineDataSet = new LineDataSet ( yVal, mDataTime );

        lineDataSet.setDrawCubic ( true );  // 曲线显示
        lineDataSet.setCubicIntensity ( 0.2f );
        lineDataSet.setDrawFilled ( false );
        lineDataSet.setDrawCircles ( true );
        lineDataSet.setLineWidth ( 2f );
        lineDataSet.setCircleSize ( 3f );
        lineDataSet.setHighLightColor ( Color.rgb ( 244, 117, 117 ) );
        lineDataSet.setColor ( Color.rgb ( 244, 117, 117 ) );
        LineData mLineData = new LineData ( xVal, lineDataSet );
        mChart.setData ( mLineData );
    }

    /**
     * Builds the title from the yyyyMMdd string (chars 0-3, 4-5, 6-7) and opens a loading dialog
     * that hideProgress in onCommand closes. It then sends command 49 with three arguments: the
     * current device SN, a one-byte marker and the date bytes.
     */
    private void requestTemps ( final String date ) {
        mTitle.setText ( date.substring ( 0, 4 ) + "年" + date.substring ( 4, 6 ) + "月" + date.substring ( 6, 8 ) + "日温度统计图" );
        showLoadingDialog ( R.string.operation_acti_dialog_loading_request_temps, R.string.operation_acti_dialog_loading_request_temps_failed, 10 );

        Command requestTemps = new Command ( (short) 49, 3 );
        requestTemps.addArgument ( ClientApp.getInstance ( ).getCurrentSN ( ).getBytes ( ) );
        // onCommand checks for this same -83 byte in argument 1 of the reply to recognise the
        // answer to this request.
        requestTemps.addArgument ( new byte[]{-83} );
        requestTemps.addArgument ( date.getBytes ( ) );
        ClientApp.getInstance ( ).sendCommand ( requestTemps );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand ( Command cmd ) {
        // Only command 51 whose argument 1 begins with -83 counts as a temperature reply; any
        // other command on the bus is ignored.
        if (cmd.getCmd ( ) == 51 &&
                cmd.getArgument ( 1 ) [0] == -83) {
            // Argument 3 holds one record per CRLF-separated line. computeAverageTemp reads chars
            // 0-1 as the hour and chars 4 onward as the value in tenths, e.g. "1430215" is hour
            // 14, value 215.
            String[] tmpRecord = new String ( cmd.getArgument ( 3 ) ).split ( "\r\n" );
            // An empty first record means no readings: the dialog is closed, a toast is shown and
            // the chart view is cleared with an empty map.
            if (tmpRecord [0].equals ( "" )) {
                hideProgress ( );
                showToastMsg ( R.string.no_data );
                mTemChartView.updateData ( new HashMap<> ( ), null );
            } else {
                HashMap<Integer, Double> hashMap = computeAverageTemp ( tmpRecord );
                if (hashMap != null) {
                    int length = tmpRecord.length;
                    String[] temrecord = new String[length];
                    for (int i = 0; i < tmpRecord.length; i++) {
                        // Moves the value to the front, e.g. "1430215" becomes "2151430". A string
                        // sort then puts the lowest reading first and the highest last, as long as
                        // every value has the same number of digits.
                        temrecord [i] = tmpRecord [i].substring ( 4, 7 ) + tmpRecord [i].substring ( 0, 4 );
                    }
                    Object[] averages = hashMap.values ( ).toArray ( );
                    Arrays.sort ( temrecord );
                    Arrays.sort ( averages );
                    String mintm = temrecord [0];
                    String maxtm = temrecord [length - 1];
                    Log.e ( "maxTem===", "" + maxtm );
                    Log.e ( "minTem===", "" + mintm );
                    if (Double.parseDouble ( maxtm ) >= 0) {
                        // In the reordered string, chars 3-4 and 5-6 are printed as hh:mm and
                        // chars 0-2 as a one-decimal temperature, so "2681415" gives
                        // "14:15最高温26.8°，".
                        tips = maxtm.substring ( 3, 5 ) + ":" + maxtm.substring ( 5, 7 ) + "最高温" +
                                String.format ( "%.1f", Double.parseDouble ( maxtm.substring ( 0, 2 ) + "." + maxtm.substring ( 2, 3 ) ) ) + "°，";
                    } else {
                        tips = maxtm.substring ( 3, 5 ) + ":" + maxtm.substring ( 5, 7 ) + "最高温" +
                                String.format ( "%.1f", Double.parseDouble ( maxtm.substring ( 0, 2 ) + "." + maxtm.substring ( 2, 3 ) ) ) + "°，";
                    }
                    // Same layout for the lowest reading, appended after the highest, e.g.
                    // "2150830" adds "08:30最低温21.5°".
                    if (Double.parseDouble ( mintm ) >= 0) {
                        tips = tips + mintm.substring ( 3, 5 ) + ":" + mintm.substring ( 5, 7 ) + "最低温" +
                                String.format ( "%.1f", Double.parseDouble ( mintm.substring ( 0, 2 ) + "." + mintm.substring ( 2, 3 ) ) ) + "°";
                    } else {
                        tips = tips + mintm.substring ( 3, 5 ) + ":" + mintm.substring ( 5, 7 ) + "最低温" +
                                String.format ( "%.1f", Double.parseDouble ( mintm.substring ( 0, 2 ) + "." + mintm.substring ( 2, 3 ) ) ) + "°";
                    }
                    mTips.setText ( "（今日" + tips + ")" );

                    // The chart view gets the hourly averages together with the sorted, reordered
                    // records.
                    mTemChartView.updateData ( hashMap, temrecord );
                    hideProgress ( );
                }
            }
        }
    }

    /**
     * Copies the map into parallel hour and temperature lists in its iteration order and formats
     * each temperature to one decimal. It then scales the axes with initChart and draws with
     * setChartData.
     */
    private void setCoordinate ( Map<Integer, Double> data ) {
        List<Integer> hours = new ArrayList<> ( );
        List<Double> temperature = new ArrayList<> ( );
        for (Map.Entry<Integer, Double> entry : data.entrySet ( )) {
            hours.add ( entry.getKey ( ) );
            temperature.add ( entry.getValue ( ) );
        }

        int[] xValues = new int[temperature.size ( )];
        String[] yValues = new String[temperature.size ( )];

        for (int index = 0; index < temperature.size ( ); index++) {
            xValues [index] = hours.get ( index );
            yValues [index] = String.format ( "%.1f", temperature.get ( index ) );
        }
        initChart ( yValues );
        setChartData ( xValues, yValues );
    }

    /**
     * Sums the integer values per hour, with a parallel map counting readings, then divides by
     * count times 10 to turn tenths into degrees. For example, hour 14 with readings 268 and 272
     * sums to 540 over count 2, giving 540 / (2 * 10) = 27.0. Returns null only for null or empty
     * input; non-digit characters in the hour or value throw NumberFormatException.
     */
    private HashMap<Integer, Double> computeAverageTemp ( String[] tmpRecord ) {
        if (tmpRecord == null || tmpRecord.length == 0) {
            return null;
        } else {
            HashMap<Integer, Double> hashMap = new HashMap<> ( );
            HashMap<Integer, Double> counterMap = new HashMap<> ( );
            for (String aTmpRecord : tmpRecord) {
                int hour = Integer.valueOf ( aTmpRecord.substring ( 0, 2 ) );
                int value = Integer.valueOf ( aTmpRecord.substring ( 4 ) );
                Double result = hashMap.get ( hour );
                if (result == null) {
                    hashMap.put ( hour, (double) value );
                    counterMap.put ( hour, 1.0 );
                } else {
                    hashMap.put ( hour, result + value );
                    counterMap.put ( hour, counterMap.get ( hour ) + 1.0 );
                }
            }
            for (Map.Entry<Integer, Double> entry : hashMap.entrySet ( )) {
                // Putting to an existing key is not a structural change, so the entry set can be
                // iterated while values are replaced.
                hashMap.put ( entry.getKey ( ), entry.getValue ( ) / (counterMap.get ( entry.getKey ( ) ) * 10) );
            }
            return hashMap;
        }
    }


    @Override
    public boolean onCreateOptionsMenu ( Menu menu ) {
        super.onCreateOptionsMenu ( menu );
        getMenuInflater ( ).inflate ( R.menu.activity_temperature, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        int id = item.getItemId ( );

        // The dialog reports the picked date back to onDateSet, because this activity is passed as
        // its listener.
        if (id == R.id.menu_item_pop_calendar) {
            new CalendarDialogBuilder ( this, this ).showCalendar ( );
        }
        return super.onOptionsItemSelected ( item );
    }

    @Override
    protected void onDestroy ( ) {
        super.onDestroy ( );
        // Matches the registration in onCreate; without it the bus would keep delivering to, and
        // holding, the destroyed activity.
        EventBus.getDefault ( ).unregister ( this );
    }

    @Override
    public void onDateSet ( int year, int monthOfYear, int dayOfMonth ) {
        // Year 0 reloads today and sets the chart label to the plain yyyyMMdd number; year -1 does
        // nothing; any other year is a real date.
        if (year == 0 || year == -1) {
            if (year == 0) {
                mDataTime = mToday + "";
                requestTemps ( mToday + "" );
            }
        } else {    // Calendar返回的monthOfYear需要加1
            // Zero-padded yyyyMMdd used both for the request and for the comparison with mToday;
            // monthOfYear 0 becomes "01".
            String dataTime = String.format ( Locale.CHINA, "%04d%02d%02d", year + 0, monthOfYear + 1, dayOfMonth );
            mDataTime = String.format ( Locale.CHINA, "%04d/%02d/%02d", year + 0, monthOfYear + 1, dayOfMonth );
            // Later dates are skipped without notice, but mDataTime has already been changed to
            // the picked date.
            if (Integer.valueOf ( dataTime ) <= mToday) {
                requestTemps ( dataTime );
            }
        }
    }
}
