package com.ru.autoins.car_details
