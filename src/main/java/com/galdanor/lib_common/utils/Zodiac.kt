/*
 * Derives an age in whole years and a star-sign name from a millisecond timestamp, treating 0 as
 * no value. Each public method reads calendar fields through android.icu.util.Calendar on API 24
 * and above, and through java.util.Calendar below that. Both use the device's default time zone,
 * and both branches apply the same rules. getZodiacByTimestamp passes the zero-based month and the
 * day to getZodiac, which maps them to a sign by fixed cut-off days.
 */
package com.galdanor.lib_common.utils

import android.icu.util.Calendar
import android.os.Build
import cn.velrovo.utilscore.log.LogUtils

class Zodiac {
    companion object {

        /**
         * 根据生日获取年龄
         */
        fun getAge(bDay: Long): Int {
            // A timestamp of 0 means no birthday and yields 0.
            if (bDay == 0.toLong()) {
                return 0
            }
            val age: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val date = Calendar.getInstance()
                val nowYear = date.get(Calendar.YEAR)
                val nowMonth = date.get(Calendar.MONTH)
                val nowDay = date.get(Calendar.DAY_OF_MONTH)
                LogUtils.log("当前时间：$nowYear - $nowMonth - $nowDay")
                // The current year, month and day must be read before this line, because the same
                // Calendar then holds the birthday.
                date.timeInMillis = bDay
                val year = date.get(Calendar.YEAR)
                val month = date.get(Calendar.MONTH)
                val day = date.get(Calendar.DAY_OF_MONTH)
                LogUtils.log("当前时间：$year - $month - $day")

                // Months are zero-based. If the birthday's month, or its day within the current
                // month, is still ahead this year, one year is subtracted. Example: now in month 2
                // and birth in month 4 gives nowYear - year - 1. In the same month, nowDay 10
                // against day 15 also subtracts one, while day 15 against 15 gives the full
                // difference.
                if (nowMonth <= month) {
                    if (nowMonth == month) {
                        age = if (nowDay < day) {
                            nowYear - year - 1
                        } else {
                            nowYear - year
                        }
                    } else {
                        age = nowYear - year - 1
                    }
                } else {
                    age = nowYear - year
                }
            } else {

                // Same calculation through java.util.Calendar for releases below API 24.
                val date = java.util.Calendar.getInstance()
                val nowYear = date.get(java.util.Calendar.YEAR)
                val nowMonth = date.get(java.util.Calendar.MONTH)
                val nowDay = date.get(java.util.Calendar.DAY_OF_MONTH)
                LogUtils.log("当前时间：$nowYear - $nowMonth - $nowDay")
                date.timeInMillis = bDay
                val year = date.get(java.util.Calendar.YEAR)
                val month = date.get(java.util.Calendar.MONTH)
                val day = date.get(java.util.Calendar.DAY_OF_MONTH)
                LogUtils.log("当前时间：$year - $month - $day")

                if (nowMonth <= month) {
                    if (nowMonth == month) {
                        age = if (nowDay < day) {
                            nowYear - year - 1
                        } else {
                            nowYear - year
                        }
                    } else {
                        age = nowYear - year - 1
                    }
                } else {
                    age = nowYear - year
                }
            }
            return age
        }

        /**
         * 得到星座
         */
        fun getZodiacByTimestamp(timeStamp: Long): String {
            // A timestamp of 0 means no birthday and yields an empty string.
            if (timeStamp == 0.toLong()) {
                return ""
            }
            val rtnZodiac: String
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val date = Calendar.getInstance()
                date.timeInMillis = timeStamp
                val month = date.get(Calendar.MONTH)
                val day = date.get(Calendar.DAY_OF_MONTH)
                rtnZodiac = getZodiac(month, day)
            } else {
                val date = java.util.Calendar.getInstance()
                date.timeInMillis = timeStamp
                val month = date.get(Calendar.MONTH)
                val day = date.get(java.util.Calendar.DAY_OF_MONTH)
                rtnZodiac = getZodiac(month, day)
            }
            return rtnZodiac
        }


        /**
         * Month is zero-based, as from Calendar.MONTH, and day is the day of the month. Each month
         * splits at a cut-off day: that day and earlier map to one sign, and later days map to the
         * next. Example: month 2 with day 20 gives "双鱼座", and day 21 gives "白羊座". A month outside
         * 0 to 11 leaves the result empty.
         */
        fun getZodiac(month: Int, day: Int): String {
            var result = ""
            when (month) {
                0 -> if (day <= 20) {
                    result = "摩羯座"
                } else if (day > 20) {
                    result = "水瓶座"
                }

                1 -> if (day <= 19) {
                    result = "水瓶座"
                } else if (day > 19) {
                    result = "双鱼座"
                }

                2 -> if (day <= 20) {
                    result = "双鱼座"
                } else if (day > 20) {
                    result = "白羊座"
                }

                3 -> if (day <= 20) {
                    result = "白羊座"
                } else if (day > 20) {
                    result = "金牛座"
                }

                4 -> if (day <= 21) {
                    result = "金牛座"
                } else if (day > 21) {
                    result = "双子座"
                }

                5 -> if (day <= 21) {
                    result = "双子座"
                } else if (day > 21) {
                    result = "巨蟹座"
                }

                6 -> if (day <= 22) {
                    result = "巨蟹座"
                } else if (day > 22) {
                    result = " 狮子座"
                }

                7 -> if (day <= 22) {
                    result = "狮子座"
                } else if (day > 22) {
                    result = " 处女座"
                }

                8 -> if (day <= 22) {
                    result = "处女座"
                } else if (day > 22) {
                    result = "天秤座"
                }

                9 -> if (day <= 23) {
                    result = "天秤座"
                } else if (day > 23) {
                    result = "天蝎座"
                }

                10 -> if (day <= 22) {
                    result = "天蝎座"
                } else if (day > 22) {
                    result = "射手座"
                }

                11 -> if (day <= 21) {
                    result = "射手座"
                } else if (day > 21) {
                    result = "摩羯座"
                }
            }

            return result
        }
    }
}
