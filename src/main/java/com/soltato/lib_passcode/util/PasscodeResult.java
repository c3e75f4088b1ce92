package com.soltato.lib_passcode.util;

public class PasscodeResult {

	public static final String TAG = "PassCode";

	// 사용자가 입력 통과
	public static final String SUCCESS = "SUCCESS";
	// 사용자가 입력 인증 실패
	public static final String FAIL = "FAIL";
	// 사용자가 입력 time-out
	public static final String Verify_TimeOut = "STATUS_TIMEOUT";
	// 바이오 팝업 취소
	public static final String USER_CANCEL = "USER_CANCEL";
	// 재시도 완료 후, 콜백 설정
	public static final String SELECT_RESET_CALLBACK = "SELECT_RESET_CALLBACK";
	// 입력 시도 수 초과
	public static final String MAX_COUNT_OVER = "MAX_COUNT_OVER";
	// 입력 시도 수 초과 무시 설정
	public static final String IGNORE_MAX_LOCK_COUNT_SET = "IGNORE_MAX_LOCK_COUNT_SET";


	// 기기가 이용 불가능한 기기 일 때
	public static final int STATE_UNABLE_DEVICE = 100;
	
	// 단말에 등록된 패스코드가 없을 때
	public static final int STATE_NOT_REGI_PASSCODE = 101;
	
	// 생체 정보 이용 가능 시
	public static final int STATE_ABLE = 102;

	// 생체 정보 변경 시
	public static final int STATE_CHANGE = 103;

	/**
	 * Zeroes the array in place so the bytes it held do not stay in memory after use. A null array
	 * is simply ignored.
	 */
	public static void byteClear(byte[] data) {
        if (data == null) return;
        try {
            for (int i = 0; i < data.length; i++) {
                data[i] = 0;
            }
        } catch (Exception e) {
            return;
        }
    }
}
