package com.ru.autoins.accidents
